package welmeto.exceptions;

/**
 * Thrown while preparing the arguments of a call when one of them can not be adapted to the
 * formal argument type.
 */
public class UnAdaptableTypeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so argument preparation can throw it without a throws clause.
   */
  public UnAdaptableTypeException( String message )
  {
    super( message );
  }

  public UnAdaptableTypeException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
