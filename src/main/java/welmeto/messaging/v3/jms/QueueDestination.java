/*
 * A JMS queue destination with one consumer and one producer. The constructor opens a connection,
 * authenticating only when both username and password are set. It creates separate consumer and
 * producer sessions with the handler's transaction and acknowledge modes, and sets up the
 * producer's priority and delivery mode. The connection is started by addSubscriber and stopped by
 * removeSubscriber, so delivery is tied to the single allowed subscriber. addMessage builds
 * messages through the handler's message factory, and getMessages drains whatever is ready and
 * passes it through the subscriber's filter. Send and receive failures are logged, not thrown.
 */
package welmeto.messaging.v3.jms;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.naming.NamingException;

import welmeto.messaging.v3.Subscriber;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

public class QueueDestination extends AbstractJmsDestination
{
  private IJmsMessageFactory messageFactory;
  private MessageProducer queueSender;
  private MessageConsumer queueReceiver;
  private Subscriber subscriber;

  public QueueDestination( JmsServiceHandler serviceHandler, Queue queue ) throws JMSException, NamingException
  {
    messageFactory = serviceHandler.getMessageFactory();

    ConnectionFactory conFactory = serviceHandler.getConnectionFactory();
    String username = serviceHandler.getUsername();
    String password = serviceHandler.getPassword();

    // Both credentials must be non-null to authenticate. If either is null, the factory's default
    // identity is used.
    connection = (username != null && password != null) ? conFactory.createConnection( username, password)
            : conFactory.createConnection();

    boolean transactionMode = serviceHandler.getTransactionMode();
    int acknowledgeMode = serviceHandler.getAcknowledgeMode();

    // One session for consuming and one for producing, because a JMS session is meant to be used
    // by one thread at a time.
    consumerSession = connection.createSession( transactionMode, acknowledgeMode );
    producerSession = connection.createSession( transactionMode, acknowledgeMode );
    
    queueSender = producerSession.createProducer( queue );
    queueSender.setPriority( serviceHandler.getMessagePriority() );

    // Only the exact, case-sensitive string "PERSISTENT" selects persistent delivery. Any other
    // value, such as "persistent", falls back to NON_PERSISTENT.
    if( serviceHandler.getDeliveryMode().equals( "PERSISTENT" ) )
      queueSender.setDeliveryMode( DeliveryMode.PERSISTENT );
    else
      queueSender.setDeliveryMode( DeliveryMode.NON_PERSISTENT );

    // The consumer exists from construction, but the connection is not started here, so nothing is
    // delivered until addSubscriber runs.
    queueReceiver = consumerSession.createConsumer( queue );
  }

  public void addSubscriber( Subscriber subscriber )
  {
    // Only one subscriber is allowed at a time. A second call throws before the connection is
    // touched.
    if( this.subscriber != null )
      throw new RuntimeException( "WelmeTo Queue destination already has a subscriber. Only one subscriber is allowed. Unsubscribe current subscriber before setting a new one" );

    this.subscriber = subscriber;

    try
    {
      // Starting the connection enables delivery to the consumer. If it fails, the error is logged
      // and the subscriber stays registered.
      connection.start();
    }
    catch( JMSException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to start JMS connection due to exception" );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
    }
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    // Compared by identity, not equals, so only the exact instance that was added can be removed.
    if( this.subscriber != subscriber )
      throw new RuntimeException( "Cannot unsubscribe - the subscriber is not the current one" );

    this.subscriber = null;

    try
    {
      // Stopping pauses delivery, and receiveNoWait then returns nothing until the next
      // addSubscriber restarts the connection.
      connection.stop();
    }
    catch( JMSException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to stop JMS connection due to exception" );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
    }
  }

  public void addMessage( Hashtable publishHeaders, Object object )
  {
    try
    {
      // As on the topic, a V3Message is published as the first element of its body.
      if( object instanceof V3Message )
        object = ( (Object[]) ( (V3Message) object ).body.body )[ 0 ];

      // The factory builds the JMS message in the producer session. Any exception, including a
      // body that is not an array, is only logged, so the caller never sees a failed send.
      queueSender.send( messageFactory.createMessage( producerSession, publishHeaders, object ) );
    }
    catch( Exception ex )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to send jms message due to an error: " + ex.getMessage() );
    }
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    ArrayList messages = new ArrayList();

    try
    {
      Message msg;
      // receiveNoWait returns null as soon as nothing is ready. The loop therefore drains only
      // what is already available and never blocks.
      while( ( msg = queueReceiver.receiveNoWait() ) != null )
        messages.add( messageFactory.parseMessage( msg ) );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to receive jms message due to an error: " + e.getMessage() );
    }

    // If a receive or a parse fails partway through, the messages gathered so far are still
    // filtered and returned.
    return subscriber.filterMessages( messages );
  }
}
