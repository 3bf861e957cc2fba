/*
 * Evaluation licence gate that Dispatchers registers through install after its standard
 * dispatchers. On each request it receives, it answers with a ServiceException on /onStatus once a
 * fixed expiry date has passed, or once 15 days have elapsed since the start time recorded on its
 * first call. Otherwise it returns false and leaves the request to other dispatchers.
 */
package welmeto.dispatch;

import java.util.Calendar;

import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 The class implements license control for evaluation versions.
 Once the expiration date has passed, or the server has been running for more
 than 15 days, requests are answered with a ServiceException.
 */
public class EvalControlDispatcher implements IDispatcher, IDispatchConstants, ILoggingConstants
{
  /**
   * Shared by all instances and null until the first dispatch, so the 15-day window counts from
   * the first request this class sees, not from process start.
   */
  private static Long serverStartTime = null;

  /**
   * @see welmeto.dispatch.IDispatcher#dispatch
   */
  public boolean dispatch( Message message )
  {
    setServerStartTime();

    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis( System.currentTimeMillis() );
    
    // Expiry is checked before the restart window, so an expired version always reports expiry.
    if( currentDate.after( getExpireDate() ) )
    {
      String errorMessage = "Evaluation version license expired";
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "WELMETO LICENSING: ERROR! " + errorMessage );
      
      message.setResponseBodyData( new ServiceException( errorMessage ) );
      message.setResponseURI( "/onStatus" );

      return true;
    }

    // getRestartTime(15) is 15 × 86,400,000 ms = 1,296,000,000 ms, and the window counts as
    // exceeded only strictly after that.
    if( currentDate.getTimeInMillis() - serverStartTime > getRestartTime( 15 ) )
    {
      String errorMessage = "Evaluation version require server restart every 15 days";
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "WELMETO LICENSING: ERROR! " + errorMessage );

      message.setResponseBodyData( new ServiceException( errorMessage ) );
      message.setResponseURI( "/onStatus" );

      return true;
    }
    
    return false;
  }

  private static void setServerStartTime()
  {
    if( serverStartTime == null )
      serverStartTime = System.currentTimeMillis();
  }

  private long getRestartTime( long days )
  {
    return days * 86400000L;
  }

  private Calendar getExpireDate()
  {
    Calendar expireDate = Calendar.getInstance();
    // Calendar.getInstance uses the default time zone, and set keeps the milliseconds field from
    // the current time.
    expireDate.set( 2007, 11, 30, 0, 0, 0);

    return expireDate;
  }

  /**
   * @see welmeto.dispatch.IDispatcher#getName
   */
  public String getName()
  {
    return "Evaluation Control Dispatcher";
  }

  public static void install()
  {
    Dispatchers.addDispatcher( new EvalControlDispatcher() );
  }

}
