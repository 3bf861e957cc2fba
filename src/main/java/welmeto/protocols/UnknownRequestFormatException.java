package welmeto.protocols;

/**
 * The request is not in a protocol the server reads.
 */
public class UnknownRequestFormatException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * The message names the content type, or the error that stopped the reading.
   */
  public UnknownRequestFormatException( String message )
  {
    super( message );
  }
}
