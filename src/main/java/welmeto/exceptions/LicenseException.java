/*
 * Unchecked exception that carries only a message, with no cause or code.
 */
package welmeto.exceptions;

public class LicenseException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public LicenseException( String message )
  {
    super( message );
  }
}
