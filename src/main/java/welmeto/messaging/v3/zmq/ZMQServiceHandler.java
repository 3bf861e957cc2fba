/*
 * Configures a ZeroMQ-backed messaging destination from the "zmq" property table of an
 * IDestination, then forwards subscribe, unsubscribe, message-fetch and message-add calls to it.
 * Loading the class first tries to load the native zmq library from a folder under the product
 * path. initialize must run before the forwarding methods. It validates the table, builds the
 * serializer and message factory by class name with defaults as fallback, and records the two
 * URIs. It then picks a pub/sub or pipeline destination by the "type" value and passes itself, so
 * the destination can read these settings.
 */
package welmeto.messaging.v3.zmq;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.messaging.v3.Subscriber;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ClassLoaders;
import welmeto.util.ObjectFactories;
import welmeto.util.Paths;
import welmeto.util.io.ISerializer;
import welmeto.util.io.Serializer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

public class ZMQServiceHandler implements IServiceHandler
{
  /**
   * This and the fields below stay null until initialize succeeds. getMessages, addMessage and
   * handleSubscribe use destination without a null check; handleUnsubscribe returns early instead.
   */
  ISerializer serializer;
  private IMessageFactory messageFactory;
  private AbstractDestination destination;
  private String publishUri;
  private String subscribeUri;

  static {
    // Runs once when the class is first loaded. The folder is added to java.library.path before
    // loadLibrary so that the "zmq" native library can be found there.
    String libraryPath = Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "zeromq";

    if ( Log.isLogging( ILoggingConstants.DEBUG ) )
      Log.log( ILoggingConstants.DEBUG, "Trying to modify 'java.library.path' property to: " + libraryPath );

    // Failures are only logged, never rethrown, so the class loads even when the native library is
    // absent.
    try {
      ClassLoaders.addToJavaLibraryPath( libraryPath );
      System.loadLibrary( "zmq" );
    }
    catch (UnsatisfiedLinkError e)
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Problem while loading zmq library. Make sure ZeroMQ library is present in " + libraryPath );
    }
    catch( Throwable t ){
      if ( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, t );
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Problem while loading zmq library. " + t.getMessage() );
    }
  }

  public ZMQServiceHandler(){}

  public final ISerializer getSerializer() {
    return serializer;
  }

  public final IMessageFactory getMessageFactory() {
    return messageFactory;
  }

  public String getPublishUri() {
    return publishUri;
  }

  public String getSubscribeUri() {
    return subscribeUri;
  }

  public void initialize( IDestination destination ) throws Exception
  {
    // The parameter shadows the destination field; this.destination is used below to reach the
    // field.
    Hashtable properties = destination.getProperties();
    Hashtable zmqProperties = (Hashtable)properties.get( "zmq" );

    // Hashtable holds no null values, so passing this check means publish-uri, subscribe-uri and
    // type are all present and non-null. The serializer and message-factory entries stay optional.
    if( !checkProperties( zmqProperties ) )
    {
      String error = "Invalid ZeroMQ properties configuration for the destination " + destination.getName();
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );
      throw new Exception( error );
    }

    // createObject returns null for a missing or blank name and for any creation failure, so each
    // of these falls back to the default implementation instead of failing initialize.
    serializer = (ISerializer)createObject( (String)zmqProperties.get( "serializer" ) );
    if ( serializer == null )
      serializer = new Serializer();

    messageFactory = (IMessageFactory)createObject( (String)zmqProperties.get( "message-factory" ) );
    if ( messageFactory == null )
      messageFactory = new DefaultMessageFactory();

    // Both URIs, the serializer and the factory are set before the destination is constructed with
    // this handler, so the getters return them from that constructor onward.
    subscribeUri = (String)zmqProperties.get( "subscribe-uri" );

    publishUri = (String)zmqProperties.get( "publish-uri" );

    // Matching is exact and case-sensitive: "topic" builds a PubSubDestination and "queue" a
    // PipelineDestination. Anything else, e.g. "Topic", throws and leaves the destination field
    // unchanged.
    String type = (String)zmqProperties.get( "type" );
    if ( "topic".equals( type ) ) {
      this.destination = new PubSubDestination( this );
    }
    else if ( "queue".equals( type ) ) {
      this.destination = new PipelineDestination( this );
    }
    else {
      throw new Exception( destination.getName() + ". Unknown destination type: + " + type );
    }
  }

  private static boolean checkProperties( Hashtable zmqProperties )
  {
    if( zmqProperties != null && 
        zmqProperties.containsKey( "publish-uri" ) && 
        zmqProperties.containsKey( "subscribe-uri" ) &&
        zmqProperties.containsKey( "type" ) )
    {
      return true;
    }
    return false;
  }

  private static Object createObject( String className )
  {
    Object object = null;

    // A null, empty or all-whitespace name counts as not configured and skips the lookup and
    // logging entirely.
    if( className == null || className.trim().length() <= 0 )
      return null;

    // The name is first translated through ServiceRegistry.getMapping, and the result is what gets
    // instantiated and logged.
    className = ServiceRegistry.getMapping( className );

    try
    {
      object = ObjectFactories.createServiceObject( className );
    }
    catch ( NoClassDefFoundError e )
    {
      // A missing class is logged as an error only. Any other Throwable, including other Errors,
      // is logged below; both cases end with null being returned.
      String errorMessage = "Cannot find class for " + className;

      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, errorMessage );
    }
    catch ( Throwable exception )
    {
      String error = "Unable to create object - " + className;

      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      if ( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, error, exception );

    }
    return object;
  }

  public void handleSubscribe( Subscriber subscriber, CommandMessage message )
  {
    destination.addSubscriber( subscriber );
  }

  public void handleUnsubscribe( Subscriber subscriber, CommandMessage message )
  {
    Log.log( ILoggingConstants.INFO, "IN SERVICE HANDLER. DESTINATION IS " + destination );

    // destination is null when initialize never ran or threw before choosing a type; unsubscribing
    // then does nothing.
    if ( destination == null )
    {
      Log.log( ILoggingConstants.INFO, "DESTINATION IS NULL. CANNOT REMOVE SUBSCRIBER" );
      return;
    }

    destination.removeSubscriber( subscriber );
  }

  public ArrayList getMessages( Subscriber subscriber ){
    return destination.getMessages( subscriber );
  }

  public void addMessage( Hashtable properties, Object message ){
    destination.addMessage( properties, message );
  }
}
