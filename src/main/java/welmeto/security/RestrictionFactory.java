/*
 * Builds an IRestriction from an adapted argument map. createObject reads the "_orbclassname"
 * entry, translates it through a fixed table to the name of one of the builder methods below, and
 * getRestrictionObject invokes that method reflectively with the whole map.
 */
package welmeto.security;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class RestrictionFactory implements IArgumentObjectFactory
{
  private final static HashMap<String,String> RESTRICTION_TYPES = new HashMap<String,String>();
  /**
   * Every builder method must take exactly one Map to be found by the reflective lookup.
   */
  private static final Class[] METHOD_ARGS = new Class[]{ Map.class };

  static
  {
    RESTRICTION_TYPES.put( "SingleIPRestriction", "singleIP" );
    RESTRICTION_TYPES.put( "IPRangeRestriction", "ipRange" );
    RESTRICTION_TYPES.put( "HostNameRestriction", "hostName" );
    RESTRICTION_TYPES.put( "RoleNameRestriction", "roleName" );
  }

  public Object createObject( IAdaptingType argument )
  {
    Map properties = (Map) argument.defaultAdapt();
    String className = (String) properties.get( "_orbclassname" );

    // An unlisted class name yields null here, which makes getDeclaredMethod throw; the error is
    // logged and createObject returns null.
    String methodName = RESTRICTION_TYPES.get( className );

    return getRestrictionObject( methodName, properties );
  }

  private Object getRestrictionObject( String methodName, Map restrictionData )
  {
    try
    {
      // getDeclaredMethod searches only the runtime class's own methods, so builders must be
      // declared in that class.
      Method method = getClass().getDeclaredMethod( methodName, METHOD_ARGS );
      return method.invoke( this, restrictionData );
    }
    catch( Exception exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, exception );

      return null;
    }
  }

  public boolean canAdapt( IAdaptingType type, Type target )
  {
    return false; 
  }

  public IRestriction singleIP( Map restrictionData )
  {
    return new SingleIPRestriction( (String) restrictionData.get( "ipAddress" ) );
  }

  public IRestriction ipRange( Map restrictionData )
  {
    // The map's "from" and "to" entries become the constructor's subnetAddress and subnetMask
    // arguments.
    return new IPRangeRestriction( (String) restrictionData.get( "from" ), (String) restrictionData.get( "to" ) );
  }

  public IRestriction hostName( Map restrictionData )
  {
    return new HostNameRestriction( (String) restrictionData.get( "hostName" ) );
  }

  public IRestriction roleName( Map restrictionData )
  {
    return new RoleNameRestriction( (String) restrictionData.get( "roleName" ) );
  }
}
