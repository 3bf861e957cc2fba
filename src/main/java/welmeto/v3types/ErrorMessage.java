/*
 * Builds the error reply for a failed message: the acknowledge part copies the ids and destination
 * from the request, then the fault fields are filled from the exception and its cause.
 */
package welmeto.v3types;

import welmeto.exceptions.ServiceException;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The reply to a message that failed (flex.messaging.messages.ErrorMessage): the code, the
 * message, and the details of the cause.
 */
public class ErrorMessage extends AcknowledgeMessage
{
  private static final long serialVersionUID = 1L;

  public String faultCode;
  public String faultString;
  public String faultDetail;
  public Object rootCause;

  public ErrorMessage()
  {
  }

  public ErrorMessage( V3Message request, Throwable exception )
  {
    super( request, null );

    if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      Log.log( ILoggingConstants.EXCEPTION, "Unable to process message", exception );

    // Only one level is unwrapped: the direct cause, or the exception itself when it has none.
    Throwable cause = exception.getCause() == null ? exception : exception.getCause();
    int code = exception instanceof ServiceException ? ( (ServiceException) exception ).getCode() : 0;
    // A ServiceException with code 0, and any other exception, gets the generic Server.Processing
    // code; a ServiceException with code 7 gets "7".
    faultCode = code == 0 ? "Server.Processing" : String.valueOf( code );
    faultString = exception.getMessage();
    faultDetail = cause.toString();
    rootCause = cause;
  }

  public boolean isError()
  {
    return true;
  }
}
