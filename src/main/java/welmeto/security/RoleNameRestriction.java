/*
 * Passes when the calling user's roles, as reported by the configured roles provider, include one
 * fixed role name. Credentials come from ThreadContext, and equality and hashing use only that
 * role name.
 */
package welmeto.security;

import welmeto.config.ORBServerConfig;
import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;

public class RoleNameRestriction implements IRestriction, ILoggingConstants
{
  public String roleName;

  public RoleNameRestriction( String roleName )
  {
    this.roleName = roleName;
  }

  public boolean pass()
  {
    // No caller credentials on the thread means the check fails.
    Credentials credentials = ThreadContext.getCallerCredentials();

    if( credentials != null )
    {
      ORBSecurity orbSecurity = ORBServerConfig.getORBConfig().getSecurity();
      // Roles come from the roles provider set on ORBSecurity, not from its own user table.
      String[] userRoles = orbSecurity.getRolesProvider().getUserRoles( credentials.userid );

      for( String role : userRoles )
      {
        // Matching is exact and case-sensitive.
        if( role.equals( roleName ) )
          return true;
      }
    }

    return false;
  }

  public String getDetails( boolean grant )
  {
    StringBuilder reason = new StringBuilder();
    reason.append( "Access to the resource has been rejected because the user " );

    // The grant flag chooses between "does not have" and "has" within a fixed rejection sentence.
    if( grant )
      reason.append( "does not have" );
    else
      reason.append( "has" );

    reason.append( " credentials for the required role name" );

    return reason.toString();
  }

  public String getRoleName()
  {
    return roleName;
  }

  @Override
   public boolean equals( Object obj )
   {
     // Two restrictions are equal when their role names are equal, matching hashCode.
     if( !( obj instanceof RoleNameRestriction ) ) return false;

     RoleNameRestriction otherObj = (RoleNameRestriction)obj;
     return otherObj.roleName.equals( roleName );
   }

   @Override
   public int hashCode()
   {
     return roleName.hashCode();
   }
}
