package welmeto.messaging.v3.amqp.rabbitmq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import welmeto.messaging.v3.IDataPush;
import welmeto.messaging.v3.LongPollingSubscriber;
import welmeto.messaging.v3.Subscriber;
import welmeto.util.io.ISerializer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

/**
 * One destination's connection to the broker: it publishes on a channel of its own, and each
 * subscriber consumes on its own channel, so closing that channel on unsubscribe ends its consumer
 * and hands back what it did not acknowledge.
 */
public abstract class AbstractDestination
{
  /**
   * Key under which the subscriber holds its SubscriberConsumer.
   */
  private static final String CONSUMER_PROPERTY = "rabbitmqConsumer";

  private final Connection connection;
  private final Channel channel;
  private final IMessageFactory messageFactory;
  private final ISerializer serializer;
  private final AMQP.BasicProperties basicProperties;
  private final boolean autoAck;
  /**
   * Null for a destination without a queue of its own; then none is declared.
   */
  private final String queueName;

  /**
   * A named queue is declared durable, so persistent messages outlive a broker restart.
   */
  public AbstractDestination( RabbitMQServiceHandler serviceHandler, String queueName ) throws IOException, TimeoutException
  {
    messageFactory = serviceHandler.getMessageFactory();
    serializer = serviceHandler.getSerializer();
    basicProperties = serviceHandler.getBasicProperties();
    autoAck = serviceHandler.isAutoAck();
    this.queueName = queueName;

    // One connection per destination. The constructor throws when the broker can't be reached.
    connection = serviceHandler.getConnectionFactory().newConnection();
    channel = connection.createChannel();

    // Declared neither exclusive nor auto-delete, so the queue stays when this connection or its
    // consumers go.
    if( queueName != null )
      channel.queueDeclare( queueName, true, false, false, null );
  }

  public abstract void addMessage( Hashtable headers, Object message );

  public abstract void addSubscriber( Subscriber subscriber );

  protected String getQueueName()
  {
    return queueName;
  }

  protected Channel getChannel()
  {
    return channel;
  }

  protected Channel newChannel() throws IOException
  {
    // Each call opens a new channel on this destination's connection, and the caller owns it.
    return connection.createChannel();
  }

  /**
   * For a V3 message, its headers and the first part of its body are sent. Failures are only logged.
   */
  protected void publish( String exchange, String routingKey, Hashtable headers, Object message )
  {
    if( message instanceof V3Message )
    {
      // The message's own headers replace the headers argument.
      headers = ( (V3Message) message ).headers;
      // body.body must be an Object[] with at least one element, and only element 0 is sent. This
      // runs before the try, so a mismatch throws to the caller.
      message = ( (Object[]) ( (V3Message) message ).body.body )[ 0 ];
    }

    try
    {
      // Built by the message factory from the handler's base properties and the headers.
      AMQP.BasicProperties properties = messageFactory.createProperties( basicProperties, headers );
      byte[] body = messageFactory.createBody( serializer, message );

      // A channel must not send frames of two messages at once.
      synchronized( channel )
      {
        channel.basicPublish( exchange, routingKey, properties, body );
      }
    }
    catch( Exception e )
    {
      // The message is dropped, and the caller is not told.
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to send RabbitMQ message due to an error: " + e.getMessage() );
    }
  }

  /**
   * Starts the subscriber's consumer on the queue, on a channel that belongs to it alone.
   */
  protected void consume( Subscriber subscriber, Channel subscriberChannel, String queue ) throws IOException
  {
    SubscriberConsumer consumer = new SubscriberConsumer( subscriberChannel, subscriber );
    // Stored before basicConsume, so getMessages and removeSubscriber find the consumer once
    // deliveries can start.
    subscriber.setProperty( CONSUMER_PROPERTY, consumer );
    // Without auto-ack, deliveries stay unacknowledged until they are pushed or taken.
    subscriberChannel.basicConsume( queue, autoAck, consumer );
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    SubscriberConsumer consumer = (SubscriberConsumer) subscriber.getProperty( CONSUMER_PROPERTY );

    // No consumer, because none was started or it was removed: an empty list.
    if( consumer == null )
      return new ArrayList();

    try
    {
      // takeMessages acknowledges before filtering, so messages the selectors drop are
      // acknowledged too.
      return subscriber.filterMessages( consumer.takeMessages() );
    }
    catch( IOException e )
    {
      // An acknowledgement failure reaches the caller unchecked.
      throw new RuntimeException( "Unable to acknowledge RabbitMQ messages", e );
    }
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    SubscriberConsumer consumer = (SubscriberConsumer) subscriber.getProperty( CONSUMER_PROPERTY );
    // Removed first, so a poll after this gets an empty list.
    subscriber.removeProperty( CONSUMER_PROPERTY );

    try
    {
      // A subscriber without a consumer ends up here only as a logged error. Closing the channel
      // cancels its consumer.
      consumer.getChannel().close();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to close RabbitMQ channel due to an error: " + e.getMessage() );
    }
  }

  /**
   * Takes what the broker delivers to one subscriber: a push subscriber gets each message at once,
   * the others find them buffered at their next poll.
   */
  private class SubscriberConsumer extends DefaultConsumer
  {
    private final Subscriber subscriber;
    /**
     * Replaced, not cleared, in takeMessages, so a list once handed out is never written again.
     */
    private List<Object> messages = new ArrayList<Object>();
    /**
     * Tag of the newest buffered delivery. Acking it with multiple set covers every earlier
     * delivery on this channel.
     */
    private long lastDeliveryTag;

    SubscriberConsumer( Channel channel, Subscriber subscriber )
    {
      super( channel );
      this.subscriber = subscriber;
    }

    public void handleDelivery( String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body ) throws IOException
    {
      Object message;

      try
      {
        // An unparsable delivery is logged and skipped. It is never acknowledged, and no poll is
        // woken for it.
        message = messageFactory.parseMessage( serializer, properties, body );
      }
      catch( Exception e )
      {
        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, "Failed to parse RabbitMQ message due to an error: " + e.getMessage() );

        return;
      }

      if( subscriber instanceof IDataPush )
      {
        ( (IDataPush) subscriber ).deliverMessage( message );

        // Acked only after the push returns; if deliverMessage throws, the delivery stays
        // unacknowledged.
        if( !autoAck )
          getChannel().basicAck( envelope.getDeliveryTag(), false );
      }
      else
        synchronized( this )
        {
          messages.add( message );
          lastDeliveryTag = envelope.getDeliveryTag();
        }

      // Wakes held polls for pushed messages too.
      LongPollingSubscriber.messageArrived();
    }

    /**
     * The buffered messages; without auto-ack they are acknowledged as they are handed over.
     */
    synchronized List<Object> takeMessages() throws IOException
    {
      List<Object> taken = messages;
      messages = new ArrayList<Object>();

      // One cumulative ack up to lastDeliveryTag. For example, buffered tags 5, 6 and 7 give a
      // single ack of 7 covering all three.
      if( !autoAck && !taken.isEmpty() )
        getChannel().basicAck( lastDeliveryTag, true );

      return taken;
    }
  }
}
