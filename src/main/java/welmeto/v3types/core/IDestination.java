package welmeto.v3types.core;

import java.util.Hashtable;

/**
 * A destination clients send messages or calls to, with its configuration properties and the
 * handler that serves it.
 */
public interface IDestination
{
  String getName();

  void setName( String name );

  /**
   * In BaseDestination this is the live table, not a copy, and initServiceHandler writes into it.
   */
  Hashtable getProperties();

  void setProperties( Hashtable properties );

  /**
   * A property by path ("jms/acknowledge-mode" looks in the "jms" table); a value that is not text
   * is given as its string form, so null means absent.
   */
  String getProperty( String path );

  IServiceHandler getServiceHandler();

  /**
   * BaseDestination.initServiceHandler sets this only after the handler's initialize succeeds.
   */
  void setServiceHandler( IServiceHandler handler );

  void addMessageEventListener( IMessageEventListener listener );

  void removeMessageEventListener( IMessageEventListener listener );

  /**
   * Tells the listeners a client published a message to the destination.
   */
  void fireMessageReceived( String clientId, Object message );

  /**
   * Tells the listeners the destination delivered a message to a client.
   */
  void fireMessageSent( Object message );
}
