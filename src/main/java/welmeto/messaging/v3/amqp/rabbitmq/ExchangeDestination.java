package welmeto.messaging.v3.amqp.rabbitmq;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;

import welmeto.messaging.v3.Subscriber;

/**
 * Publishes to an exchange with the configured routing key. With a queue name, that queue is bound
 * to the exchange and its subscribers share it (each message reaches one of them); without one,
 * each subscriber gets a queue of its own (every message reaches all), gone when it unsubscribes.
 */
public class ExchangeDestination extends AbstractDestination
{
  private final String exchangeName;
  private final String routingKey;

  public ExchangeDestination( RabbitMQServiceHandler serviceHandler, String queueName ) throws IOException, TimeoutException
  {
    super( serviceHandler, queueName );
    exchangeName = serviceHandler.getExchangeName();
    routingKey = serviceHandler.getRoutingKey();

    // The third argument declares the exchange durable. Redeclaring an existing exchange with
    // another type or durability fails on the broker.
    getChannel().exchangeDeclare( exchangeName, serviceHandler.getExchangeType(), true );

    // A shared queue is bound once, here. The per-subscriber queues are bound in addSubscriber.
    if( queueName != null )
      getChannel().queueBind( queueName, exchangeName, routingKey );
  }

  public void addMessage( Hashtable headers, Object message )
  {
    publish( exchangeName, routingKey, headers, message );
  }

  public void addSubscriber( Subscriber subscriber )
  {
    try
    {
      // Each subscriber consumes on a channel of its own.
      Channel channel = newChannel();
      String queue = getQueueName();

      if( queue == null )
      {
        // The no-argument queueDeclare makes a server-named, exclusive, auto-delete queue, so the
        // queue goes away with its consumer.
        queue = channel.queueDeclare().getQueue();
        channel.queueBind( queue, exchangeName, routingKey );
      }

      consume( subscriber, channel, queue );
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Unable to subscribe to RabbitMQ exchange " + exchangeName, e );
    }
  }
}
