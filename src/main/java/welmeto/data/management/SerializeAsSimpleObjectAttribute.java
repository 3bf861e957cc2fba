/*
 * Switches the thread's SerializeAsSimpleObject flag on before a monitored call and off after it,
 * even when the call threw.
 */
package welmeto.data.management;

import java.lang.reflect.Method;

import welmeto.util.IInvocationMonitor;
import welmeto.util.ThreadContext;

public class SerializeAsSimpleObjectAttribute implements IInvocationMonitor
{
  @SuppressWarnings("unchecked")
  public void HandlePreInvoke( Method method, Object object, Object[] arguments )
  {
    ThreadContext.getRuntimeConfig().put( "SerializeAsSimpleObject", true );
  }

  @SuppressWarnings("unchecked")
  public Object HandlePostInvoke( Method method, Object object, Object[] arguments, Object result, boolean isException )
  {
    ThreadContext.getRuntimeConfig().put( "SerializeAsSimpleObject", false );
    return null;
  }
}
