package welmeto.exceptions;

/**
 * A request value could not be turned into the Java type asked for.
 */
public class AdaptingException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, unlike UnAdaptableTypeException, so callers have to handle it.
   */
  public AdaptingException( String message )
  {
    super( message );
  }

  public AdaptingException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
