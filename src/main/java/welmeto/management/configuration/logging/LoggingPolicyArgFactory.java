/*
 * Builds an ILoggingPolicy from a management argument that adapts to a map holding Name and
 * Parameters. The exact name picks one of four policy classes, and the Parameters map is passed
 * straight to that class's constructor.
 */
package welmeto.management.configuration.logging;

import java.lang.reflect.Type;
import java.util.HashMap;

import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.log.policies.DatePolicy;
import welmeto.util.log.policies.ILoggingPolicy;
import welmeto.util.log.policies.SizeThresholdPolicy;
import welmeto.util.log.policies.SpecificFilePolicy;
import welmeto.util.log.policies.TerminalPolicy;

public class LoggingPolicyArgFactory implements IArgumentObjectFactory
{
  public Object createObject( IAdaptingType argument )
  {
    HashMap hashtable = (HashMap) argument.defaultAdapt();
    // A missing Name entry throws here; a name that matches none of the four policies makes the
    // method return null.
    String policyName = hashtable.get( "Name" ).toString();
    HashMap parameters = (HashMap) hashtable.get( "Parameters" );

    ILoggingPolicy loggingPolicy;
    if ( policyName.equals( "Date Based Logging" ) )
    {
      loggingPolicy = new DatePolicy( parameters );
    }
    else if( policyName.equals( "File Size Threshold" ) )
    {
      loggingPolicy = new SizeThresholdPolicy( parameters );
    }
    else if( policyName.equals( "Terminal" ) )
    {
      loggingPolicy = new TerminalPolicy( parameters );
    }
    else if( policyName.equals( "Specific File" ) )
    {
      loggingPolicy = new SpecificFilePolicy( parameters );
    }
    else return null;

    return loggingPolicy;
  }
  /**
   * Accepts every argument and target type, leaving createObject to decide what it can build.
   */
  public boolean canAdapt( IAdaptingType argument, Type classType )
  {
    return true;
  }
}
