package welmeto.security;

import welmeto.exceptions.ServiceException;

/**
 * Refusal of the credentials a caller sent; it goes back to the client as a fault with its code.
 */
public class WelmeToAuthenticationException extends ServiceException
{
  private static final long serialVersionUID = 1L;

  /**
   * code is passed on to ServiceException and goes to the client with the fault.
   */
  public WelmeToAuthenticationException( String message, int code )
  {
    super( message, code );
  }
}
