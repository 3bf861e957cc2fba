package welmeto.util;

import java.lang.reflect.Method;

/**
 * Observes the invocations of the services it is configured for in the invocation section.
 */
public interface IInvocationMonitor
{
  void HandlePreInvoke( Method method, Object object, Object[] arguments );

  /**
   * A non-null return replaces the result the caller gets; null keeps it.
   */
  Object HandlePostInvoke( Method method, Object object, Object[] arguments, Object result, boolean isException );
}
