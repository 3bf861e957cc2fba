package welmeto.util.log;

public class LogHelper
{
  /**
   * Logs the message as an error, and the place it came from as an exception.
   */
  public static void logErrorAndException( String message )
  {
    if( Log.isLogging( ILoggingConstants.ERROR ) )
      Log.log( ILoggingConstants.ERROR, message );

    if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      Log.log( ILoggingConstants.EXCEPTION, message, new Exception( message ) );
  }
}
