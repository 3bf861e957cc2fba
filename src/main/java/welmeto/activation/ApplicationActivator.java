/*
 * Hands out one service object per class name from a static map shared by all instances, created
 * on first activation.
 */
package welmeto.activation;

import java.util.HashMap;
import java.util.Map;

import welmeto.util.ObjectFactories;

/**
 * One service instance for the whole application.
 */
public class ApplicationActivator implements IActivator
{
  private static final Map<String, Object> instances = new HashMap<String, Object>();

  public Object activate( Class clazz ) throws Exception
  {
    // The lock keeps concurrent first calls from creating two objects.
    synchronized( instances )
    {
      Object instance = instances.get( clazz.getName() );

      if( instance == null )
      {
        instance = ObjectFactories.createServiceObject( clazz.getName() );
        instances.put( clazz.getName(), instance );
      }

      return instance;
    }
  }
}
