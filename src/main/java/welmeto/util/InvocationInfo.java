package welmeto.util;

import java.lang.reflect.Method;

/**
 * One finished service call, as InvocationEvent hands it to its observers.
 */
public class InvocationInfo
{
  private final String className;
  private final Method method;
  private final long duration;

  public InvocationInfo( String className, Method method, long duration )
  {
    // The target's runtime class, which can differ from the method's declaring class.
    this.className = className;
    this.method = method;
    // Includes the time the post-invoke observers took.
    this.duration = duration;
  }

  public String getClassName()
  {
    return className;
  }

  public Method getMethod()
  {
    return method;
  }

  /**
   * How long the call took, in milliseconds.
   */
  public long getDuration()
  {
    return duration;
  }
}
