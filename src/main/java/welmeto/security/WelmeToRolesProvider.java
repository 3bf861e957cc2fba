package welmeto.security;

import welmeto.config.ORBServerConfig;

/**
 * The roles of the users in the server's ACL.
 */
public class WelmeToRolesProvider implements IRolesProvider
{
  public String[] getRoles()
  {
    // Looked up in the server configuration on every call, not cached here.
    return ORBServerConfig.getORBConfig().getSecurity().getRoles();
  }

  public String[] getUserRoles( String userId )
  {
    return ORBServerConfig.getORBConfig().getSecurity().getUserRoles( userId );
  }
}
