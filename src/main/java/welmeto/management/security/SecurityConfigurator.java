package welmeto.management.security;

import java.io.IOException;

import welmeto.config.ORBServerConfig;
import welmeto.management.servicebrowser.ServiceConstraint;
import welmeto.management.servicebrowser.ServiceRestriction;
import welmeto.management.servicebrowser.ServiceSecurityNode;
import welmeto.security.AccessConstraint;
import welmeto.security.IRestriction;
import welmeto.security.ORBSecurity;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The console's security edits and the security state of service tree nodes, over the server's
 * ORBSecurity. A node's resource is its getSecureResourceName() ("a.b.Svc", "a.b.Svc.method",
 * "a.b.*").
 */
public class SecurityConfigurator
{
  private static ORBSecurity getSecurity()
  {
    // Read afresh on every call, so each method acts on the current configuration's ORBSecurity.
    return ORBServerConfig.getORBConfig().getSecurity();
  }

  public static String[] getRoles()
  {
    return getSecurity().getRoles();
  }

  /**
   * Adds the restriction to the constraint (created with the grant or reject action when new) and
   * sets the constraint on the resource.
   */
  public static void applyRestriction( String resource, String constraintName, boolean grant, IRestriction restriction ) throws Exception
  {
    // The restriction is added first, so the constraint exists before the resource is given its
    // name; if this throws, the resource is left unchanged.
    getSecurity().addRestriction( constraintName, grant ? AccessConstraint.GRANT : AccessConstraint.REJECT, restriction );
    getSecurity().addResourceConstraints( resource, new String[]{ constraintName } );
  }

  public static void removeRestriction( String constraintName, IRestriction restriction )
  {
    try
    {
      getSecurity().removeRestriction( constraintName, restriction );
    }
    catch( IOException e )
    {
      // The IOException is wrapped unchecked, with the cause kept, so callers need no throws
      // clause.
      throw new RuntimeException( e );
    }
  }

  public static void removeConstraint( String resource, String constraintName )
  {
    try
    {
      getSecurity().removeResourceConstraints( resource, new String[]{ constraintName } );
    }
    catch( IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  /**
   * True when constraints are set on the node's own resource.
   */
  public static boolean isSecure( ServiceSecurityNode node )
  {
    String[] constraints = getSecurity().getAccessConstraintsForResource( node.getSecureResourceName() );
    // Null and an empty array both mean not secure; constraints on enclosing packages are not
    // consulted.
    return constraints != null && constraints.length > 0;
  }

  /**
   * Adds the constraints set on the node's resource, with their restrictions, to node.Constraints.
   */
  public static void loadConstraints( ServiceSecurityNode node )
  {
    ORBSecurity security = getSecurity();
    String[] names = security.getAccessConstraintsForResource( node.getSecureResourceName() );

    // A resource without constraints leaves node.Constraints untouched.
    if( names == null )
      return;

    for( String name : names )
    {
      AccessConstraint accessConstraint = security.getAccessConstraint( name );
      ServiceConstraint constraint = new ServiceConstraint();
      constraint.Name = name;
      constraint.Grant = accessConstraint.isGrant();

      for( IRestriction restriction : accessConstraint.getRestrictions() )
      {
        try
        {
          ServiceRestriction serviceRestriction = ServiceRestriction.createInstance( restriction );
          serviceRestriction.Constraint = constraint;
          constraint.Restrictions.add( serviceRestriction );
        }
        catch( Throwable e )
        {
          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, "unknown restriction type in constraint " + name, e );
        }
      }

      // Added even when none of its restrictions could be converted.
      node.Constraints.add( constraint );
    }
  }
}
