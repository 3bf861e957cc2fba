package welmeto.security;

import welmeto.message.Message;

/**
 * Checks the credentials a request carries; throws when they are refused.
 */
public interface IAuthenticationHandler
{
  /**
   * Returning normally accepts the credentials; the exception's code reaches the client.
   */
  void checkCredentials( String userid, String password, Message message ) throws WelmeToAuthenticationException;
}
