/*
 * Authenticates a caller against the user table of the configured ORBSecurity and turns a failed
 * password check into a WelmeToAuthenticationException with status 401.
 */
package welmeto.security;

import welmeto.config.ORBServerConfig;
import welmeto.message.Message;

public class LocalAclAuthenticationHandler implements IAuthenticationHandler
{
  public void checkCredentials( String userid, String password, Message message ) throws WelmeToAuthenticationException
  {
    ORBSecurity security = ORBServerConfig.getORBConfig().getSecurity();
    
    boolean validated = security.checkCredentials( userid, password );
    if( !validated )
      throw new WelmeToAuthenticationException( "invalid user credentials", 401 );
  }
}
