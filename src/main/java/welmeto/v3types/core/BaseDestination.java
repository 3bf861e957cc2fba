/*
 * Holds the state every destination shares and creates its service handler. initServiceHandler
 * passes the configured class name through ServiceRegistry.getMapping, creates the object,
 * initialises it with the destination and only then installs it, so a handler whose creation or
 * initialize fails is never set.
 */
package welmeto.v3types.core;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * What every destination holds: name, properties, service handler and message listeners.
 */
public abstract class BaseDestination implements IDestination
{
  private String name;
  private Hashtable properties = new Hashtable();
  private IServiceHandler serviceHandler;
  /**
   * Copy-on-write, so the fire methods iterate a snapshot while listeners are added or removed
   * from other threads.
   */
  private final List<IMessageEventListener> listeners = new CopyOnWriteArrayList<IMessageEventListener>();

  /**
   * Creates and initialises the destination's handler: the class named by its
   * "message-service-handler" property, or defaultHandler (written back into the properties) when it
   * names none. No handler at all is fine; a failure is logged and gives false.
   */
  @SuppressWarnings( "unchecked" )
  public static boolean initServiceHandler( IDestination destination, String defaultHandler )
  {
    String handlerClass = destination.getProperty( "message-service-handler" );

    if( handlerClass == null )
    {
      if( defaultHandler == null )
        return true;

      handlerClass = defaultHandler;
      // Written back, so the destination's properties name the handler that was actually created.
      destination.getProperties().put( "message-service-handler", handlerClass );
    }

    try
    {
      IServiceHandler handler = (IServiceHandler) ObjectFactories.createServiceObject( ServiceRegistry.getMapping( handlerClass ) );
      handler.initialize( destination );
      destination.setServiceHandler( handler );
      return true;
    }
    catch( Throwable exception )
    {
      // Throwable is caught, so errors as well as exceptions from creation, the cast or initialize
      // all end as a logged false.
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to initialize service handler " + handlerClass + " of destination " + destination.getName(), exception );

      return false;
    }
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public Hashtable getProperties()
  {
    return properties;
  }

  public void setProperties( Hashtable properties )
  {
    // The table is used as given, not copied; later changes to it show through getProperty.
    this.properties = properties;
  }

  public String getProperty( String path )
  {
    Object value = properties;

    // Each segment descends one table; once a step meets a missing key or a value that is not a
    // Hashtable the result stays null, so "jms/acknowledge-mode" with "jms" mapped to a String
    // gives null.
    for( String name : path.split( "/" ) )
      value = value instanceof Hashtable ? ( (Hashtable) value ).get( name ) : null;

    return value == null ? null : value.toString();
  }

  public IServiceHandler getServiceHandler()
  {
    return serviceHandler;
  }

  public void setServiceHandler( IServiceHandler serviceHandler )
  {
    this.serviceHandler = serviceHandler;
  }

  public void addMessageEventListener( IMessageEventListener listener )
  {
    listeners.add( listener );
  }

  public void removeMessageEventListener( IMessageEventListener listener )
  {
    listeners.remove( listener );
  }

  public void fireMessageReceived( String clientId, Object message )
  {
    // Listeners run in the caller's thread in registration order; an exception from one skips the
    // rest and reaches the caller.
    for( IMessageEventListener listener : listeners )
      listener.messageReceived( clientId, message );
  }

  public void fireMessageSent( Object message )
  {
    for( IMessageEventListener listener : listeners )
      listener.messageSent( message );
  }
}
