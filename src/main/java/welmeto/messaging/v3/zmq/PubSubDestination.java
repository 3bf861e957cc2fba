/*
 * Topic-style destination with a PUB publisher and SUB consumer sockets. Any number of subscribers
 * can attach. Each gets its own ZMQConsumer, stored on the subscriber as a property under a fixed
 * key. All consumers for this destination share one receiving thread, so every subscriber sees
 * each message received after it joined.
 */
package welmeto.messaging.v3.zmq;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

import welmeto.messaging.v3.IDataPush;
import welmeto.messaging.v3.Subscriber;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

public class PubSubDestination extends AbstractDestination
{
  private static final String PUBSUB_CONSUMER_PROPERTY = "zmqPubSubConsumer";

  public PubSubDestination(ZMQServiceHandler serviceHandler)
  {
    super(serviceHandler, 1, ZMQ.PUB);
  }

  protected int getInputSocketType()
  {
    return ZMQ.SUB;
  }
  
  public void addMessage( Hashtable headers, Object message )
  {
    try
    {
      // Only the first element of a V3Message body is serialized; other messages go out as given.
      if ( message instanceof V3Message )
      {
        V3Message v3Message = (V3Message)message;
        message = ((Object[])v3Message.body.body)[ 0 ];
      }

      ZMsg zmqMessage = getMessageFactory().createMessage(getSerializer(), headers, message);
      zmqMessage.send( getPublisher(), true );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to send ZeroMQ message due to an error: " + e.getMessage() );
    }
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    // A subscriber that never subscribed here has no such property, so it gets an empty list.
    ZMQConsumer consumer = (ZMQConsumer) subscriber.getProperty( PUBSUB_CONSUMER_PROPERTY );

    if( consumer != null && consumer.hasMessages() )
    {
      final List messages = consumer.getMessages();
      return subscriber.filterMessages( messages );
    }
    else
    {
      return new ArrayList();
    }
  }

  protected ZMQ.Socket newSocket()
  {
    ZMQ.Socket socket = super.newSocket();
    // An empty prefix subscribes to every message; a SUB socket with no subscription receives
    // nothing.
    socket.subscribe( new byte[]{} );
    return socket;
  }

  public void addSubscriber( Subscriber subscriber )
  {
    ZMQConsumer consumer;

    if( subscriber instanceof IDataPush )
      consumer = ZMQConsumer.getConsumer( this, (IDataPush) subscriber );
    else
      consumer = ZMQConsumer.getConsumer( this );

    subscriber.setProperty( PUBSUB_CONSUMER_PROPERTY, consumer );
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    if ( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "IN PUBSUBDESTINATION. REMOVING SUBSCRIBER" );
    
    ZMQConsumer consumer = (ZMQConsumer) subscriber.getProperty( PUBSUB_CONSUMER_PROPERTY );

    if ( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "PUBSUB SUBSCRIBER IS " + consumer.toString() );
    
    if ( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Unbinding pubsub subscriber." );

    // Stopping comes before the property is removed. If this was the last consumer, the call waits
    // for the receiving thread to close its socket.
    ZMQConsumer.stopConsuming( consumer );

    subscriber.removeProperty( PUBSUB_CONSUMER_PROPERTY );
  }
}
