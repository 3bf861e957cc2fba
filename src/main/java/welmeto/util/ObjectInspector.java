package welmeto.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Map;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Finds the bean properties of a class (those with a public getter; the class property of
 * java.lang.Object is left out).
 */
public class ObjectInspector
{
  /**
   * Adds the properties of the type to the list, and, when an object and a map are given, the
   * object's value of each property to the map. With requireSetter only properties that also have
   * a setter count. Returns the number of properties found.
   */
  public static int getObjectProperties( Class type, Object object, Map<String, Object> values, ArrayList<ObjectProperty> properties, boolean requireSetter )
  {
    BeanInfo beanInfo;

    try
    {
      beanInfo = Introspector.getBeanInfo( type, Object.class );
    }
    catch( IntrospectionException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "unable to inspect the properties of " + type.getName(), e );

      return 0;
    }

    int count = 0;

    for( PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors() )
    {
      if( descriptor.getReadMethod() == null || ( requireSetter && descriptor.getWriteMethod() == null ) )
        continue;

      properties.add( new ObjectProperty( descriptor.getName(), descriptor.getReadMethod(), descriptor.getWriteMethod() ) );
      count++;

      if( object != null && values != null )
        try
        {
        {
          descriptor.getReadMethod().setAccessible( true );
          values.put( descriptor.getName(), descriptor.getReadMethod().invoke( object ) );
        }
        }
        catch( Exception e )
        {
          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, "unable to read property " + descriptor.getName() + " of " + type.getName(), e );
        }
    }

    return count;
  }
}
