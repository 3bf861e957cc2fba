/*
 * Keeps two static copy-on-write arrays of handlers. Add and remove are synchronized and swap in a
 * fresh array, while invoke, inspect and the lookups read the current volatile reference without
 * locking. A loop that starts before a change therefore keeps going over the old array.
 * Constructing any instance empties both arrays for every caller.
 */
package welmeto.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The invocation and inspection handlers, in the order the configuration lists them. A request
 * goes to each in turn until one returns a value; a handler's exception is returned as the value.
 */
public class Handlers implements ILoggingConstants, IHandlerConstants
{
  /**
   * Volatile, so readers see the newest array right after an add or remove replaces it.
   */
  private static volatile IInvocationHandler[] invocationHandlers = new IInvocationHandler[ 0 ];
  private static volatile IInspectionHandler[] inspectionHandlers = new IInspectionHandler[ 0 ];

  /**
   * Forgets every handler, for a new configuration.
   */
  public Handlers()
  {
    // Resets shared static state: every existing Handlers instance sees the empty arrays too.
    invocationHandlers = new IInvocationHandler[ 0 ];
    inspectionHandlers = new IInspectionHandler[ 0 ];
  }

  public static synchronized void addInvocationHandler( IInvocationHandler handler )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, REGISTERING_INVOCATION_HANDLER + handler.getName() );

    // Copy-on-write: [A, B] is replaced by a new [A, B, C]. Adding the same handler twice lists it
    // twice.
    invocationHandlers = with( invocationHandlers, handler );
  }

  public static synchronized void removeInvocationHandler( IInvocationHandler handler )
  {
    // Removes only the first equal entry. When the handler is absent, a new array with the same
    // contents replaces the old one.
    invocationHandlers = without( invocationHandlers, handler );
  }

  public static IInvocationHandler getInvocationHandler( String className )
  {
    // Matches the exact runtime class name, not a superclass or interface name. The first match in
    // order wins, and null entries are passed over.
    return find( invocationHandlers, className );
  }

  /**
   * The array in use: reordering its entries reorders the handlers.
   */
  public static IInvocationHandler[] getInvocationHandlers()
  {
    // Add and remove replace the array, so changes made to a returned array stop counting after
    // the next add or remove.
    return invocationHandlers;
  }

  public static synchronized void addInspectionHandler( IInspectionHandler handler )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, REGISTERING_INSPECTION_HANDLER + handler.getName() );

    inspectionHandlers = with( inspectionHandlers, handler );
  }

  public static synchronized void removeInspectionHandler( IInspectionHandler handler )
  {
    inspectionHandlers = without( inspectionHandlers, handler );
  }

  public static IInspectionHandler getInspectionHandler( String className )
  {
    return find( inspectionHandlers, className );
  }

  private static <T> T find( T[] handlers, String className )
  {
    for( T handler : handlers )
      if( handler != null && handler.getClass().getName().equals( className ) )
        return handler;

    return null;
  }

  private static <T> T[] with( T[] handlers, T handler )
  {
    // copyOf keeps the runtime component type, so the result is still an array of the handler
    // interface and not Object[].
    T[] result = Arrays.copyOf( handlers, handlers.length + 1 );
    result[ handlers.length ] = handler;
    return result;
  }

  private static <T> T[] without( T[] handlers, T handler )
  {
    // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that supports
    // remove.
    List<T> list = new ArrayList<T>( Arrays.asList( handlers ) );
    list.remove( handler );
    // The typed array already has exactly list.size() slots, so toArray fills it in place. For
    // example, [A, B, C] minus B copies to [A, B], which is then overwritten with [A, C].
    return list.toArray( Arrays.copyOf( handlers, list.size() ) );
  }

  /**
   * The first handler's result for the call, or null when no handler could invoke the target.
   */
  public Value invoke( String targetObject, String method, Object[] arguments )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, PROCESSING_INVOCATION_REQUEST_FOR + targetObject + SPACE_METHODNAME + method );

    // Iterates the array as it was when the loop began.
    for( IInvocationHandler handler : invocationHandlers )
    {
      if( handler == null )
        continue;

      if( Log.isLogging( DEBUG ) )
        Log.log( DEBUG, DELEGATING_INVOCATION_HANDLER + handler.getName() );

      try
      {
        Value value = handler.invoke( targetObject, method, arguments );

        // A null result means this handler declined the call, so the next one is tried.
        if( value != null )
        {
          if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, handler.getName() + HANDLER_SUCCESSFULLY_INVOKED + method + ON_THE_SERVICE + targetObject );

          return value;
        }
      }
      catch( Exception exception )
      {
        if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, EXCEPTION_THROWN_FROM_INV_HANDLER + handler.getName(), exception );

        // An exception ends the search at once; handlers later in the array are not tried.
        return new Value( exception );
      }
    }

    if( Log.isLogging( ERROR ) )
      Log.log( ERROR, NONE_HANDLERS_HANDLE_METH_INVOCATION + targetObject );

    // Also reached when no handlers are registered.
    return null;
  }

  /**
   * The first handler's description of the service (the ServiceDescriptor itself), or null when
   * no handler could inspect it.
   */
  public Value inspect( String targetObject )
  {
    if( Log.isLogging( INFO ) )
      Log.log( INFO, PROCESSING_INSPECTION_REQUEST_FOR + targetObject );

    for( IInspectionHandler handler : inspectionHandlers )
    {
      if( Log.isLogging( DEBUG ) )
        Log.log( DEBUG, DELEGATING_INSPECTION_HANDLER + handler.getName() );

      try
      {
        Value value = handler.inspect( targetObject );

        if( value != null )
        {
          if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, handler.getName() + HANDLER_SUCCESSFULLY_INSPECTED_SERVICE + targetObject );

          return value;
        }
      }
      catch( Exception exception )
      {
        if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, EXCEPTION_THROWN_INSPECTOR, exception );

        return new Value( exception );
      }
    }

    if( Log.isLogging( ERROR ) )
      Log.log( ERROR, NONE_HANDLERS_ABLE_INSPECT_SERVICE + targetObject );

    return null;
  }
}
