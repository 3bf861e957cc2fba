/*
 * Sends messages to one named queue through the AMQP default exchange and lets at most one
 * subscriber consume from it at a time. Both subscription methods are synchronized, so the check
 * of the current subscriber and its change cannot interleave.
 */
package welmeto.messaging.v3.amqp.rabbitmq;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.TimeoutException;

import welmeto.messaging.v3.Subscriber;

/**
 * A queue destination: messages go to the named queue and wait there for its one subscriber at a
 * time.
 */
public class QueueDestination extends AbstractDestination
{
  private Subscriber subscriber;

  public QueueDestination( RabbitMQServiceHandler serviceHandler, String queueName ) throws IOException, TimeoutException
  {
    super( serviceHandler, queueName );
  }

  public void addMessage( Hashtable headers, Object message )
  {
    // The empty name is the AMQP default exchange, which routes by routing key straight to the
    // queue of that name.
    publish( "", getQueueName(), headers, message );
  }

  public synchronized void addSubscriber( Subscriber subscriber )
  {
    if( this.subscriber != null )
      throw new RuntimeException( "WelmeTo Queue destination already has a subscriber. Only one subscriber is allowed. Unsubscribe current subscriber before setting a new one" );

    try
    {
      consume( subscriber, newChannel(), getQueueName() );
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Unable to subscribe to RabbitMQ queue " + getQueueName(), e );
    }

    // Set only after consume returns, so a failed subscribe leaves the slot free for another
    // attempt.
    this.subscriber = subscriber;
  }

  public synchronized void removeSubscriber( Subscriber subscriber )
  {
    if( this.subscriber != subscriber )
      throw new RuntimeException( "Cannot unsubscribe - the subscriber is not the current one" );

    this.subscriber = null;
    super.removeSubscriber( subscriber );
  }
}
