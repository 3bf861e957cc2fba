/*
 * Holds the server's in-memory security state: which named constraints guard each resource,
 * per-resource and global authorization handlers, user passwords and roles, and the named access
 * constraints themselves. canAccess chooses an authorization handler, from the most specific match
 * down to the global one, and lets the call through when none exists. getConstraints collects
 * constraint names level by level, from the exact resource out through mapped names and dotted
 * wildcards. Administrative methods change the maps first and then persist through AclConfig or
 * the security config followed by saveConfig, so an IOException there leaves the in-memory change
 * in place.
 */
package welmeto.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.exceptions.ServiceException;
import welmeto.registry.ServiceRegistry;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ORBSecurity implements ILoggingConstants
{
  public static final int OPENSYSTEM_MODE = 1;
  public static final int CLOSEDSYSTEM_MODE = 2;

  public static final int DEVELOPMENT = 1;
  public static final int PRODUCTION = 2;

  /**
   * Shared empty result handed out by getUserRoles for unknown users.
   */
  private static final String NO_ROLES[] = new String[ 0 ];

  /**
   * Resource name, possibly a wildcard such as "*" or "pkg.*", mapped to the set of constraint
   * names guarding it.
   */
  private HashMap<String,HashSet<String>> secureResources = new HashMap<String,HashSet<String>>();

  /**
   * Keyed by the name ServiceRegistry.getMapping produces, which is the second lookup canAccess
   * makes.
   */
  private HashMap<String,IAuthorizationHandler> resourcesHandlers = new HashMap<String,IAuthorizationHandler>();

  /**
   * Passwords are stored as given and compared byte for byte in checkCredentials.
   */
  private HashMap<String,String> userToPassword = new HashMap<String,String>();

  private HashMap<String,HashSet<String>> userToRoles = new HashMap<String,HashSet<String>>();

  private HashMap<String, AccessConstraint> accessConstraints = new HashMap<String,AccessConstraint>();

  /**
   * Every role name known to the system; fed by the three-argument addUser and by addRole, and
   * returned by getRoles.
   */
  private HashSet<String> roles = new HashSet<String>();

  /**
   * Counts denials from canAccess for getRejectedAccessCount.
   */
  private long rejectedAccess;
  private int deploymentMode;

  private IAuthorizationHandler authorizationHandler;
  private IAuthenticationHandler authenticationHandler;

  private IRolesProvider rolesProvider;
  
  public void setRolesProvider( IRolesProvider rolesProvider )
  {
    this.rolesProvider = rolesProvider;
  }

  public IRolesProvider getRolesProvider()
  {
    return rolesProvider;
  }

  public void setDeploymentMode( int deploymentMode )
  {
    this.deploymentMode = deploymentMode;
  }

  public int getDeploymentMode()
  {
    return deploymentMode;
  }

  public void setAuthorizationHandler( IAuthorizationHandler authorizationHandler )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, "Registering authorization handler. " + authorizationHandler );

    this.authorizationHandler = authorizationHandler;
  }

  public void setAuthenticationHandler( IAuthenticationHandler authenticationHandler )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, "Registering authentication handler. " + authenticationHandler );

    this.authenticationHandler = authenticationHandler;
  }

  /**
   * Stores the given map itself, so later additions and removals here change the caller's map as
   * well.
   */
  public void setAccessConstraints( HashMap<String,AccessConstraint> accessConstraints )
  {
    this.accessConstraints = accessConstraints;
  }

  public void secureResource( String resource, String[] constraints, IAuthorizationHandler authHandler )
  {
    // All names are checked before anything changes, so one unknown constraint name leaves the
    // resource untouched.
    for( String next : constraints )
      if( !accessConstraints.containsKey( next ) )
        throw new IllegalArgumentException( "invalid configuration - unknown constraint name in secure-resource element" );

    HashSet<String> existingConstraints = secureResources.get( resource );
    HashSet<String> newConstraints = new HashSet<String>( Arrays.asList( constraints ) );

    // Constraints accumulate: securing "Foo" with {"a"} and then {"b"} leaves {"a","b"}.
    if( existingConstraints != null )
    {
      existingConstraints.addAll( newConstraints );
      newConstraints = existingConstraints;
    }

    secureResources.put( resource, newConstraints );

    // A null handler keeps whatever handler is already registered for the resource.
    if( authHandler != null )
      resourcesHandlers.put( ServiceRegistry.getMapping( resource ), authHandler );
  }

  public boolean canAccess( Object obj )
  {
    String serviceId;

    // A string is resolved through the registry; any other object is identified by its class name.
    if( obj instanceof String )
      serviceId = ServiceRegistry.getMapping( (String) obj );
    else
      serviceId = obj.getClass().getName();

    // serviceId has static type String, so this calls the String overload rather than this method
    // again.
    return canAccess( serviceId );
  }

  /**
   * Looks up a handler for the name as given, then for its mapped name, then falls back to the
   * global handler; with none of the three, access is allowed without counting.
   */
  public boolean canAccess( String resource )
  {
    IAuthorizationHandler resourceHandler = resourcesHandlers.get( resource );

    if( resourceHandler == null )
      resourceHandler = resourcesHandlers.get( ServiceRegistry.getMapping( resource ) );

    if( resourceHandler == null )
      resourceHandler = authorizationHandler;

    if( resourceHandler == null )
      return true;

    boolean accessGranted = resourceHandler.authorizeAccess( resource, this );

    if( !accessGranted )
      rejectedAccess++;

    return accessGranted;
  }

  /**
   * Appends one new list per level visited, so after a call on an empty list the outer list holds
   * one list per level, most specific first, e.g. "a.b.c" yields lists for "a.b.c", "a.b.*" and
   * "a.*".
   */
  public void getConstraints( String resource, ArrayList<ArrayList<String>> constraintList )
  {
    ArrayList<String> constraints = new ArrayList<String>();
    constraintList.add( constraints );

    // The global "*" constraints go only into the first list, which assumes the caller starts with
    // an empty outer list.
    if( constraintList.size() == 1 && secureResources.containsKey( "*" ) )
    {
      for( String constraint : secureResources.get( "*" ) )
      {
        if( !constraints.contains( constraint ) )
          constraints.add( constraint );
      }
    }

    if( secureResources.containsKey( resource ) )
    {
      for( String s : secureResources.get( resource ) )
      {
        constraints.add( s );
      }
    }

    // Reverse-mapped names are tried only for concrete names, not wildcard patterns.
    if( resource.indexOf( '*' ) == -1 )
    {
      String alternateName = ServiceRegistry.getReverseMapping( resource );

      if( secureResources.containsKey( alternateName ) )
      {
        for( String constraint : secureResources.get( alternateName ) )
        {
          if( !constraints.contains( constraint ) )
            constraints.add( constraint );
        }
      }
    }

    // A "Service#method" name is rewritten to the mapped service name plus ".method", e.g.
    // "Svc#run" becomes "com.x.Svc.run" when "Svc" maps to "com.x.Svc".
    if( resource.indexOf( '#' ) != -1 )
    {
      String serviceName = ServiceRegistry.getMapping( resource.substring( 0, resource.indexOf( "#" ) ) );
      resource = serviceName + "." + resource.substring( resource.indexOf( "#" ) + 1 );

      if( secureResources.containsKey( resource ) )
      {
        for( String constraint : secureResources.get( resource ) )
        {
          if( !constraints.contains( constraint ) )
            constraints.add( constraint );
        }
      }

      // Continues with the service name and then returns, so the dotted wildcard walk below runs
      // from the service name, not from the method name.
      getConstraints( serviceName, constraintList );

      return;
    }

    int dotIndex = resource.lastIndexOf( '.' );

    // If the name already ends in ".*", steps back one more dot so "a.b.*" moves to "a.*"; at
    // "a.*" no earlier dot exists and recursion stops.
    if( dotIndex > -1 && resource.charAt( dotIndex + 1 ) == '*' )
      dotIndex = resource.lastIndexOf( '.', dotIndex - 1 );

    if( dotIndex > -1 )
    {
      resource = resource.substring( 0, dotIndex + 1 ) + "*";
      getConstraints( resource, constraintList );
    }
  }

  public long getRejectedAccessCount()
  {
    return rejectedAccess;
  }

  /**
   * Returns true unconditionally.
   */
  public static boolean canAccess() throws ServiceException
  {
    return true;
  }

  /**
   * The role is checked only after the password matches; a wrong password yields false even for a
   * user holding the role.
   */
  public boolean isInRole( String userName, String password, String roleName )
  {
    if( checkCredentials( userName, password ) )
      return hasRole( userName, roleName );

    return false;
  }

  private boolean hasRole( String userName, String roleName )
  {
    HashSet<String> roles = userToRoles.get( userName );

    if( roles == null )
      return false;

    return roles.contains( roleName );
  }

  public boolean checkCredentials( String userName, String password )
  {
    String storedPassword = userToPassword.get( userName );
    // Encoded before the user lookup, so a null password throws NullPointerException even for an
    // unknown user.
    byte[] suppliedBytes = password.getBytes( StandardCharsets.UTF_8 );

    if( storedPassword == null )
      return false;

    // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference.
    return MessageDigest.isEqual( suppliedBytes, storedPassword.getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * True when at least one user holds the role; a role registered only through addRole but
   * assigned to nobody gives false.
   */
  public boolean checkRole( String roleName )
  {
    for( HashSet<String> roles : userToRoles.values() )
    {
      if( roles.contains( roleName ) )
        return true;
    }

    return false;
  }

  /**
   * In-memory only: replaces any existing password and role set for the user without persisting.
   */
  void addUser( String userName, String password, String[] userRoles )
  {
    userToPassword.put( userName, password );

    HashSet<String> assignedRoles = new HashSet<String>( Arrays.asList( userRoles ) );
    userToRoles.put( userName, assignedRoles );
    roles.addAll( assignedRoles );
  }

  /**
   * Order follows HashMap iteration and is unspecified.
   */
  public String[] getUsers()
  {
    String[] users = new String[ userToPassword.size() ];
    userToPassword.keySet().toArray( users );
    return users;
  }

  public String[] getRoles()
  {
    String[] rolesArray = new String[ roles.size() ];
    roles.toArray( rolesArray );

    return rolesArray;
  }

  public String[] getUserRoles( String userName )
  {
    HashSet<String> userRoles = userToRoles.get( userName );

    // Unknown users get the shared empty array, never null.
    if( userRoles == null )
      return NO_ROLES;

    String[] roles = new String[ userRoles.size() ];
    userRoles.toArray( roles );

    return roles;
  }

  /**
   * Duplicates are rejected; no role set is created, so the user has no roles until addRoles runs.
   */
  public String addUser( String userName, String password ) throws IOException
  {
    if( userToPassword.containsKey( userName ) )
      throw new IOException( "user already exists" );

    userToPassword.put( userName, password );

    AclConfig aclConfig = ORBServerConfig.getAclConfig();
    aclConfig.addUser( userName, password );
    aclConfig.saveConfig();

    return userName;
  }

  public String removeUser( String userName ) throws IOException
  {
    if( !userToPassword.containsKey( userName ) )
      throw new IOException( "unknown user name " + userName );

    userToPassword.remove( userName );
    // The global role set keeps the user's roles.
    userToRoles.remove( userName );

    AclConfig aclConfig = ORBServerConfig.getAclConfig();
    aclConfig.removeUser( userName );
    aclConfig.saveConfig();

    return userName;
  }

  public void changePassword( String userName, String password ) throws IOException
  {
    if( !userToPassword.containsKey( userName ) )
      throw new IOException( "unknown userid " + userName );

    userToPassword.put( userName, password );

    AclConfig aclConfig = ORBServerConfig.getAclConfig();
    aclConfig.changePassword( userName, password );
    aclConfig.saveConfig();
  }

  /**
   * The parameter shadows the roles field, which this method leaves unchanged; only the user's own
   * set and the ACL file are updated.
   */
  public void addRoles( String userName, String[] roles ) throws IOException
  {
    if( !userToPassword.containsKey( userName ) )
      throw new IOException( "unknown userid " + userName );

    // Users created by the two-argument addUser have no set yet, so one is created on demand.
    HashSet<String> userRoles = userToRoles.get( userName );
    if( userRoles == null )
    {
      userRoles = new HashSet<String>();
      userToRoles.put( userName, userRoles );
    }

    for( String role : roles )
    {
      if( !userRoles.contains( role ) )
        userRoles.add( role );
    }

    AclConfig aclConfig = ORBServerConfig.getAclConfig();
    aclConfig.addRoles( userName, roles );
    aclConfig.saveConfig();
  }

  /**
   * Removes the roles from the global set and from every user's set.
   */
  public void removeRoles( String[] rolesToRemove ) throws IOException
  {
    List rolesList = Arrays.asList( rolesToRemove );
    roles.removeAll( rolesList );
    AclConfig aclConfig = ORBServerConfig.getAclConfig();

    for( Map.Entry<String,HashSet<String>> userToRoleEntry : userToRoles.entrySet() )
    {
      String userName = userToRoleEntry.getKey();
      HashSet<String> userRoles = userToRoleEntry.getValue();
      userRoles.removeAll( rolesList );
      // Persists removal for each user in turn; the file is saved once after the loop.
      aclConfig.removeRoles( userName, rolesToRemove );
    }

    aclConfig.saveConfig();
  }

  public void removeUserRoles( String userName, String[] roles ) throws IOException
  {
    if( !userToPassword.containsKey( userName ) )
      throw new IOException( "unknown userid " + userName );

    HashSet<String> userRoles = userToRoles.get( userName );

    // users added without roles have no role set
    if( userRoles != null )
    {
      for( String role : roles )
      {
        userRoles.remove( role );
      }
    }

    // Persists even when the user had no role set in memory.
    AclConfig aclConfig = ORBServerConfig.getAclConfig();
    aclConfig.removeRoles( userName, roles );
    aclConfig.saveConfig();
  }

  /**
   * In-memory only; nothing is written to the configuration.
   */
  public String addRole( String role )
  {
    roles.add( role );
    return role;
  }

  public String[] getSecureResources()
  {
    Set<String> resourceNames = secureResources.keySet();
    String[] resources = new String[ resourceNames.size() ];
    resourceNames.toArray( resources );
    return resources;
  }

  /**
   * Returns the live map, so callers see and can cause later changes.
   */
  public HashMap<String,AccessConstraint> getConstraintsList()
  {
    return accessConstraints;
  }

  public String[] getAccessConstraintsForResource( String resourceName )
  {
    HashSet<String> constraintNames = secureResources.get( resourceName );

    if( constraintNames != null )
    {
      String[] names = new String[ constraintNames.size() ];
      constraintNames.toArray( names );
      return names;
    }

    // An unsecured resource gives null rather than an empty array.
    return null;
  }

  public AccessConstraint getAccessConstraint( String constraintName )
  {
    return accessConstraints.get( constraintName );
  }

  /**
   * Replaces any constraint of the same name in memory before persisting.
   */
  public void addAccessConstraint( String constraintName, AccessConstraint constraint ) throws IOException
  {
    accessConstraints.put( constraintName, constraint );
    ORBServerConfig.getSecurityConfig().addAccessConstraint( constraint );
    ORBConfig.getORBConfig().saveConfig();
  }

  public void removeAccessConstraint( String constraintName ) throws IOException
  {
    accessConstraints.remove( constraintName );
    ORBServerConfig.getSecurityConfig().removeAccessConstraint( constraintName );
    ORBConfig.getORBConfig().saveConfig();
  }

  /**
   * Routed through secureResource, so an unknown constraint name throws before anything is
   * persisted.
   */
  public void addResourceConstraints( String resourceName, String[] constraintNames ) throws IOException
  {
    secureResource( resourceName, constraintNames, null );
    ORBServerConfig.getSecurityConfig().addResourceConstraints( resourceName, constraintNames );
    ORBConfig.getORBConfig().saveConfig();
  }

  public void removeResourceConstraints( String resourceName, String[] constraintNames ) throws IOException
  {
    HashSet<String> constraints = secureResources.get( resourceName );

    // Nothing is removed or saved when the resource was never secured.
    if( constraints == null )
      return;

    for( String constraintName : constraintNames )
      constraints.remove( constraintName );

    // A resource left with no constraints is dropped entirely, so it no longer appears in
    // getSecureResources.
    if( constraints.isEmpty() )
      secureResources.remove( resourceName );

    ORBServerConfig.getSecurityConfig().removeResourceConstraints( resourceName, constraintNames );
    ORBConfig.getORBConfig().saveConfig();
  }

  public void addRestriction( String constraintName, String action, IRestriction restriction ) throws IOException
  {
    AccessConstraint accessConstraint = accessConstraints.get( constraintName );

    // The action is used only when the constraint is created here; an existing constraint keeps
    // its own.
    if( accessConstraint == null )
    {
      accessConstraint = new AccessConstraint( constraintName, action );
      accessConstraints.put( constraintName, accessConstraint );
    }

    accessConstraint.addRestriction( restriction );
    ORBServerConfig.getSecurityConfig().addRestriction( constraintName, action, restriction );
    ORBConfig.getORBConfig().saveConfig();
  }

  public void removeRestriction( String constraintName, IRestriction restriction ) throws IOException
  {
    AccessConstraint accessConstraint = accessConstraints.get( constraintName );

    // Unlike addRestriction, an unknown constraint is an error rather than created.
    if( accessConstraint == null )
      throw new IllegalArgumentException( "unknown constraint name - " + constraintName );

    accessConstraint.removeRestriction( restriction );
    ORBServerConfig.getSecurityConfig().removeRestriction( constraintName, restriction );
    ORBConfig.getORBConfig().saveConfig();
  }

  public IAuthenticationHandler getAuthenticationHandler()
  {
    return authenticationHandler;
  }

  /**
   * In-memory only, and any handler registered for the resource stays in resourcesHandlers.
   */
  public void unsecureResource( String resourceId )
  {
    secureResources.remove( resourceId );
  }
}
