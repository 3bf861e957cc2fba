package welmeto.exceptions;

/**
 * A failure of a service call. It goes back to the client as a fault (/onStatus) carrying the
 * message, the code and the cause's details.
 */
public class ServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * 0 unless given to the two-argument constructor.
   */
  private int code;

  public ServiceException( String message )
  {
    super( message );
  }

  public ServiceException( String message, int code )
  {
    super( message );
    this.code = code;
  }

  public ServiceException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public ServiceException( Throwable cause )
  {
    // Uses the cause's message, so the client's fault shows it; a null cause leaves the message
    // null.
    super( cause == null ? null : cause.getMessage(), cause );
  }

  public int getCode()
  {
    return code;
  }
}
