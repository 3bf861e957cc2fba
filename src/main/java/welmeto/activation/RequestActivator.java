package welmeto.activation;

import welmeto.util.ObjectFactories;

/**
 * A new service instance for every call.
 */
public class RequestActivator implements IActivator
{
  public Object activate( Class clazz ) throws Exception
  {
    // Nothing is cached, so state on the instance never outlives the call.
    return ObjectFactories.createServiceObject( clazz.getName() );
  }
}
