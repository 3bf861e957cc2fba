/*
 * Queue-style destination with a PUSH publisher and PULL consumer sockets sharing one context. It
 * allows a single subscriber at a time. addSubscriber starts a consumer for it, which either
 * pushes to an IDataPush or buffers for getMessages, and removeSubscriber stops that consumer.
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

public class PipelineDestination extends AbstractDestination
{
  private Subscriber subscriber;

  private ZMQConsumer consumer;

  public PipelineDestination( ZMQServiceHandler serviceHandler )
  {
    super( serviceHandler, 1, ZMQ.PUSH, true );
  }

  protected int getInputSocketType()
  {
    return ZMQ.PULL;
  }

  public void addMessage( Hashtable headers, Object message )
  {
    try
    {
      // As on the topic, a V3Message is sent as the first element of its body.
      if( message instanceof V3Message )
        message = ( (Object[]) ( (V3Message) message ).body.body )[ 0 ];

      ZMsg zmqMessage = getMessageFactory().createMessage( getSerializer(), headers, message );
      // Send failures, serializer errors included, are logged at error level and not rethrown.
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
    // With no consumer or an empty buffer the result is an empty list; otherwise the buffered
    // batch goes through the subscriber's filter.
    if( consumer != null && consumer.hasMessages() )
    {
      List messages = consumer.getMessages();
      return subscriber.filterMessages( messages );
    }
    else
    {
      return new ArrayList();
    }
  }

  public void addSubscriber( Subscriber subscriber )
  {
    if( this.subscriber != null )
    {
      throw new RuntimeException( "WelmeTo Queue destination already has a subscriber. Only one subscriber is allowed. Unsubscribe current subscriber before setting a new one" );
    }

    this.subscriber = subscriber;

    if( subscriber instanceof IDataPush )
      consumer = ZMQConsumer.getConsumer( this, (IDataPush) subscriber );
    else
      consumer = ZMQConsumer.getConsumer( this );
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    // Comparison is by identity, so only the same object that subscribed can unsubscribe.
    if( this.subscriber != subscriber )
    {
      throw new RuntimeException( "Cannot unsubscribe - the subscriber is not the current one" );
    }

    this.subscriber = null;

    // The field is cleared first, so a new subscriber can be added once this returns.
    ZMQConsumer.stopConsuming( consumer );
  }
}
