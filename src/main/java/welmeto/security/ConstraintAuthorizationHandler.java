package welmeto.security;

import java.util.ArrayList;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Applies the access constraints of the secure resources that cover a resource (the resource,
 * its service, its packages and "*"): the caller must be in the group of every grant constraint
 * and in none of the reject constraints. A resource no constraint covers is open, unless the
 * deployment mode is closed.
 */
public class ConstraintAuthorizationHandler implements IAuthorizationHandler, ILoggingConstants
{
  public boolean authorizeAccess( String resource, ORBSecurity security )
  {
    ArrayList<ArrayList<String>> constraintList = new ArrayList<ArrayList<String>>();
    security.getConstraints( resource, constraintList );
    boolean constrained = false;

    for( ArrayList<String> constraints : constraintList )
      for( String constraintName : constraints )
      {
        AccessConstraint constraint = security.getAccessConstraint( constraintName );

        // An unknown constraint name is skipped and does not count as constraining.
        if( constraint == null )
          continue;

        constrained = true;
        IRestriction passed = constraint.getPassedRestriction();

        // A grant fails when no restriction passes, a reject when one does. The first failure ends
        // the check.
        if( constraint.isGrant() ? passed == null : passed != null )
        {
          if( Log.isLogging( INFO ) )
            Log.log( INFO, "Access to " + resource + " rejected by the constraint " + constraintName + ": " +
                           ( passed != null ? passed.getDetails( false ) : details( constraint ) ) );

          return false;
        }
      }

    // Only without known constraints does the mode decide: closed mode denies, any other allows.
    return constrained || security.getDeploymentMode() != ORBSecurity.CLOSEDSYSTEM_MODE;
  }

  private static String details( AccessConstraint constraint )
  {
    StringBuilder details = new StringBuilder();

    for( IRestriction restriction : constraint.getRestrictions() )
      details.append( restriction.getDetails( true ) ).append( "\n" );

    return details.toString();
  }
}
