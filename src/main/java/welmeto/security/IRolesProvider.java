package welmeto.security;

/**
 * Roles provider interface to access roles registered in WelmeTo.  The object
 * that implements the interface could be used for the secured methods before 
 * they are invoked to verify that the current request might access the method.
 */
public interface IRolesProvider
{
 /**
  * Return all roles registered in the system.
  * 
  * @return string array of all roles registered in the system
  */
  public String[] getRoles();

 /**
  * Return all roles that are defined for the particular user.
  * 
  * @param userId id of the user roles are requested for
  * @return string array of roles that are allowed for the specified user
  */
  public String[] getUserRoles( String userId );
}
