package welmeto.dispatch;

import welmeto.message.Message;
import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
The component registers dispatchers and dispatch all message types.

@see welmeto.dispatch.V3Dispatcher
@see welmeto.dispatch.Inspector
@see welmeto.dispatch.Invoker
*/
public class Dispatchers implements ILoggingConstants, IDispatchConstants
{
  /**
   * The array is replaced, never modified in place, on each registration. Order is registration
   * order, and the first dispatcher that returns true wins.
   */
  private static IDispatcher[] dispatchers = new IDispatcher[ 0 ];


  /**
   * Registers standard dispatchers, then the evaluation control
   *
   * @see #addDispatcher
   */
  static
  {
    initDispatchers();
  }

  private static void initDispatchers()
  {
    addDispatcher( new V3Dispatcher() );
    addDispatcher( new AmfxDispatcher() );
    addDispatcher( new Inspector() );
    addDispatcher( new Invoker() );
    EvalControlDispatcher.install();
  }

  /**
   * Registers an IDispatcher instance in WelmeTo. Registered dispatchers
   * will be used during requests processing.
   */
  public static void addDispatcher( IDispatcher dispatcher )
  {
    if (Log.isLogging( ILoggingConstants.INFO ))
      Log.log( ILoggingConstants.INFO, "Registering dispatcher " + dispatcher.getName() );

    // Grows the array by one. For example, 3 registered dispatchers become a new array of 4 with
    // the new one last.
    IDispatcher[] newDispatchers = new IDispatcher[ dispatchers.length + 1 ];
    System.arraycopy( dispatchers, 0, newDispatchers, 0, dispatchers.length );
    newDispatchers[ newDispatchers.length - 1 ] = dispatcher;

    dispatchers = newDispatchers;
  }

  /**
   * Dispatches request message by cycling through available dispatchers list
   *
   * @see #addDispatcher
   */
  public static boolean dispatch( Message message )
  {
    // Records how many bodies this request has for code running later on the same thread.
    ThreadContext.getProperties().put( "request_bodies_count", message.getBodyCount() );

    for (int i = 0; i < dispatchers.length; i++) {
      if (Log.isLogging( ILoggingConstants.DEBUG ))
        Log.log( ILoggingConstants.DEBUG, "Dispatching request processing to " + dispatchers[ i ].getName() );

      if (dispatchers[ i ].dispatch( message ))
      {
        if (Log.isLogging( ILoggingConstants.DEBUG ))
          Log.log( ILoggingConstants.DEBUG, dispatchers[ i ].getName() + " successfully handled request processing" );

        return true;
      }
    }

    // False means no registered dispatcher accepted the message.
    return false;
  }

  /**
   * Drops all added dispatchers, including any installed later, and restores the four standard
   * ones and the evaluation control after them.
   */
  public static void clear()
  {
    dispatchers = new IDispatcher[ 0 ];
    initDispatchers();
  }
}
