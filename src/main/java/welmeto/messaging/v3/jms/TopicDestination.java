/*
 * Publishes to and consumes from a JMS topic. The constructor opens a connection, a shared
 * consumer session and a producer session, creates the publisher and starts the connection at
 * once. Each subscriber gets its own consumer, created on a background thread and stored in the
 * subscriber's "topicSubscriber" property. IDataPush subscribers also get a dedicated session,
 * stored as "session", and a message listener, while other subscribers are polled through
 * getMessages. removeSubscriber reads both properties back to close the consumer and session, then
 * clears them.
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
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;

import welmeto.messaging.v3.IDataPush;
import welmeto.messaging.v3.Subscriber;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

public class TopicDestination extends AbstractJmsDestination
{
  private MessageProducer topicPublisher;
  private IJmsMessageFactory messageFactory;
  /**
   * Kept so that consumers can be created on this topic whenever subscribers arrive.
   */
  private Topic topic;

  /**
   * Returned unfiltered when a subscriber has no consumer that can be polled. The same instance is
   * handed out on each such call.
   */
  private ArrayList NOMESSAGES = new ArrayList();

  public TopicDestination( JmsServiceHandler serviceHandler, Topic topic ) throws JMSException, NamingException
  {
    this.topic = topic;

    messageFactory = serviceHandler.getMessageFactory();

    boolean transactionMode = serviceHandler.getTransactionMode();
    int ackMode = serviceHandler.getAcknowledgeMode();

    ConnectionFactory conFactory = serviceHandler.getConnectionFactory();
    String username = serviceHandler.getUsername();
    String password = serviceHandler.getPassword();
    // Both credentials must be non-null to authenticate, otherwise the factory's default
    // connection is used.
    connection = (username != null && password != null) ? conFactory.createConnection( username, password ) : conFactory.createConnection();

    consumerSession = connection.createSession( transactionMode, ackMode );
    producerSession = connection.createSession( transactionMode, ackMode );

    createProducer( serviceHandler );

    // The connection is started at once, so each consumer created later receives as soon as it
    // exists.
    connection.start();
  }

  private void createProducer( JmsServiceHandler serviceHandler ) throws JMSException
  {
    topicPublisher = producerSession.createProducer( topic );
    topicPublisher.setPriority( serviceHandler.getMessagePriority() );

    // Only the exact string "PERSISTENT" gives persistent delivery. Any other value gives
    // NON_PERSISTENT.
    if( serviceHandler.getDeliveryMode().equals( "PERSISTENT" ) )
      topicPublisher.setDeliveryMode( DeliveryMode.PERSISTENT );
    else
      topicPublisher.setDeliveryMode( DeliveryMode.NON_PERSISTENT );
  }

  public void addSubscriber( final Subscriber subscriber )
  {
    // Consumer creation runs on a new thread, so this method returns before "topicSubscriber" is
    // set. A getMessages call in between sees no consumer and returns no messages, and any
    // creation failure is only logged.
    Thread t = new Thread( new Runnable()
    {
      public void run()
      {
        try
        {
          // Polling subscribers share consumerSession. A push subscriber gets its own session with
          // the same transacted and acknowledge settings, because JMS does not allow an
          // asynchronous listener and synchronous receives to be mixed in one session.
          Session session = consumerSession;
          
          if( subscriber instanceof IDataPush )
            session = connection.createSession( consumerSession.getTransacted(), consumerSession.getAcknowledgeMode() );

          MessageConsumer topicSubscriber;

          // The noLocal argument is false, so messages published through this same connection
          // still reach a subscriber that uses a selector.
          if( subscriber.getStringSelector() != null )
            topicSubscriber = session.createConsumer( TopicDestination.this.topic, subscriber.getStringSelector(), false );
          else
            topicSubscriber = session.createConsumer( TopicDestination.this.topic );

          // Stored on the subscriber so that getMessages and removeSubscriber can find this
          // consumer later.
          subscriber.setProperty( "topicSubscriber", topicSubscriber );

          if( subscriber instanceof IDataPush )
          {
            subscriber.setProperty( "session", session );
            // Once a listener is set, getMessages returns nothing for this subscriber, and
            // delivery goes only through the listener.
            topicSubscriber.setMessageListener( new PushMessageListener( (IDataPush) subscriber, messageFactory ) );
          }
        }
        catch( Throwable t )
        {
          String error = "Exception creating Topic subscriber";

          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, error );

          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, error, t );
        }
      }
    } );

    t.start();
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "IN TOPICDESTINATION. REMOVING SUBSCRIBER" );

    // The property is missing if the subscriber never subscribed, or if the background thread has
    // not finished or has failed. In that case the method returns early, but the finally block
    // still clears both properties.
    MessageConsumer topicSubscriber = (MessageConsumer) subscriber.getProperty( "topicSubscriber" );

    try
    {
      if( Log.isLogging( ILoggingConstants.INFO ) )
      {
        Log.log( ILoggingConstants.INFO, "TOPIC SUBSCRIBER IS " + topicSubscriber );
        Log.log( ILoggingConstants.INFO, "SETTING MESSAGE LISTENER TO NULL" );
      }

      if( topicSubscriber == null )
        return;

      // Detaching the listener first stops further push deliveries before the consumer is closed.
      topicSubscriber.setMessageListener( null );

      if( Log.isLogging( ILoggingConstants.INFO ) )
        Log.log( ILoggingConstants.INFO, "CLOSING TOPIC SUBSCRIBER" );

      topicSubscriber.close();

      if( Log.isLogging( ILoggingConstants.INFO ) )
        Log.log( ILoggingConstants.INFO, "TOPIC SUBSCRIBER IS CLOSED" );

      if( subscriber instanceof IDataPush )
      {
        // Only push subscribers own a session. Polling subscribers share consumerSession, which
        // must stay open.
        Session session = (Session) subscriber.getProperty( "session" );
        session.close();
      }
    }
    catch( JMSException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Error closing topic subscriber" );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
    }
    finally
    {
      // Runs on every path, including the early return and a JMSException, so the subscriber holds
      // no stale consumer or session afterwards.
      subscriber.removeProperty( "topicSubscriber" );
      subscriber.removeProperty( "session" );

      if( Log.isLogging( ILoggingConstants.INFO ) )
      {
        Log.log( ILoggingConstants.INFO, "REMOVED TOPIC SUBSCRIBER PROPERTY" );
        Log.log( ILoggingConstants.INFO, "PROPERTY REMOVED - " + ( subscriber.getProperty( "topicSubscriber" ) == null ) );
      }
    }
  }

  public void addMessage( Hashtable publishHeaders, Object object )
  {
    try
    {
      if( object instanceof V3Message )
        object = ( (Object[]) ( (V3Message) object ).body.body )[ 0 ];

      // As in the queue destination, a V3Message payload is replaced by the first element of its
      // body before the factory converts it.
      topicPublisher.send( messageFactory.createMessage( producerSession, publishHeaders, object ) );
    }
    catch( Exception ex )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to send jms message due to an error: " + ex.getMessage() );
    }
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    ArrayList newMessages = new ArrayList();
    try
    {
      MessageConsumer topicSubscriber = (MessageConsumer) subscriber.getProperty( "topicSubscriber" );

      if( topicSubscriber == null )
        return NOMESSAGES;

      // Push subscribers are skipped here because their messages go to the listener instead.
      if( topicSubscriber.getMessageListener() != null )
        return NOMESSAGES;

      Message message;

      while( ( message = topicSubscriber.receiveNoWait() ) != null )
      {
        // Each message is acknowledged as it is taken, before parsing. A parse failure therefore
        // ends the loop after the failing message has already been acknowledged.
        message.acknowledge();
        if( Log.isLogging( ILoggingConstants.DEBUG ) )
          Log.log( ILoggingConstants.DEBUG, "got message from Topic " + message );
        newMessages.add( messageFactory.parseMessage( message ) );
      }
    }
    catch( Exception e )
    {
      String error = "Unable to receive or parse object from the Topic";

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, error, e );
    }

    // Messages collected before an error are still filtered and returned.
    return subscriber.filterMessages( newMessages );
  }
}
