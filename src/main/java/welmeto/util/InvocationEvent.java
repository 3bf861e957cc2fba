package welmeto.util;

import java.util.Observable;

/**
 * Tells its observers (e.g. the performance monitor) about every finished service call.
 */
public class InvocationEvent extends Observable
{
  private static final InvocationEvent instance = new InvocationEvent();

  public static InvocationEvent getInstance()
  {
    return instance;
  }

  public void fire( InvocationInfo info )
  {
    // With no observers the call returns at once, so an unobserved invocation costs nothing here.
    if( countObservers() == 0 )
      return;

    // Without setChanged, notifyObservers would notify no one.
    setChanged();
    notifyObservers( info );
  }
}
