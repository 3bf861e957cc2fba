/*
 * Checked exception for configuration failures, carrying a message and optionally the underlying
 * cause.
 */
package welmeto.config;

public class ConfigException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConfigException( String message )
  {
    super( message );
  }

  public ConfigException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
