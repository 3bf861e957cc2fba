package welmeto.v3types;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import welmeto.config.ChannelRegistry;
import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.messaging.v3.LongPollingSubscriber;
import welmeto.messaging.v3.PollingSubscriber;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.messaging.websocket.UserContext;
import welmeto.messaging.websocket.WebSocketSubscriber;
import welmeto.util.ThreadContext;
import welmeto.v3types.core.Channel;
import welmeto.v3types.core.IDestination;

/**
 * A command of a Flex consumer or channel (flex.messaging.messages.CommandMessage): ping for a
 * client id (DSId), subscribe and unsubscribe a consumer, poll for its messages, disconnect.
 */
public class CommandMessage extends AsyncMessage
{
  private static final long serialVersionUID = 1L;

  /**
   * These are the operation codes as Flex sends them. CLIENT_SYNC is only sent back, as the reply
   * to a poll that found messages.
   */
  public static final int SUBSCRIBE_OPERATION = 0;
  public static final int UNSUBSCRIBE_OPERATION = 1;
  public static final int POLL_OPERATION = 2;
  public static final int CLIENT_SYNC_OPERATION = 4;
  public static final int CLIENT_PING_OPERATION = 5;
  public static final int DISCONNECT_OPERATION = 12;

  public int operation;

  public V3Message execute( Message request )
  {
    try
    {
      switch( operation )
      {
        case SUBSCRIBE_OPERATION:
          subscribe();
          break;
        case UNSUBSCRIBE_OPERATION:
          unsubscribe();
          break;
        case POLL_OPERATION:
          return poll();
        case CLIENT_PING_OPERATION:
          return ping();
        case DISCONNECT_OPERATION:
          // Disconnect drops every subscriber of the client's DSId, and each one's handler is
          // told.
          for( Subscriber subscriber : SubscriptionsManager.getInstance().getSubscribersByDSId( getHeader( "DSId" ) ) )
            remove( subscriber );
          break;
        default:
          // Any other code, CLIENT_SYNC included, comes back as an ErrorMessage.
          throw new ServiceException( "Unsupported command operation " + operation );
      }

      // Subscribe, unsubscribe and disconnect answer with a plain acknowledgement.
      return new AcknowledgeMessage( this, null );
    }
    catch( Exception exception )
    {
      return new ErrorMessage( this, exception );
    }
  }

  private String getHeader( String name )
  {
    // A header value that is not text makes this cast throw, and execute turns that into an error
    // reply.
    return headers == null ? null : (String) headers.get( name );
  }

  /**
   * The client id is the DSId the client sends, or a new one for a client that has none ("nil").
   */
  private V3Message ping()
  {
    String dsId = getHeader( "DSId" );

    // A client with no id yet sends "nil"; the new id is returned in the reply's DSId header.
    if( dsId == null || dsId.equals( "nil" ) )
      dsId = new GUID().toString().toUpperCase();

    AcknowledgeMessage reply = new AcknowledgeMessage( this, null );
    // AcknowledgeMessage gave the reply an empty header table, so this put has a table to write
    // to.
    reply.headers.put( "DSId", dsId );
    return reply;
  }

  /**
   * A consumer joins the subscriber of its DSId with the same selector and subtopic, or a new one:
   * a WebSocket subscriber when the subscribe came over a WebSocket connection, a long-polling
   * subscriber when its channel (DSEndpoint) holds polls, else a polling one.
   */
  private void subscribe() throws Exception
  {
    IDestination target = getMessagingDestination();
    String dsId = getHeader( "DSId" );
    String selector = getHeader( "DSSelector" );
    String subtopic = getHeader( "DSSubtopic" );
    SubscriptionsManager manager = SubscriptionsManager.getInstance();

    // A match needs all three values equal, with nulls compared too, so a consumer with another
    // selector or subtopic gets its own subscriber.
    for( Subscriber subscriber : manager.getSubscribers( destination ) )
      if( Objects.equals( subscriber.getDSId(), dsId ) && Objects.equals( subscriber.getStringSelector(), selector )
          && Objects.equals( subscriber.getSubtopic(), subtopic ) )
      {
        // Subscribing the same consumer again leaves one entry, not two.
        if( !subscriber.getClientIDs().contains( clientId ) )
          subscriber.addClient( clientId );

        // A joined subscriber is already known to its handler, so handleSubscribe is not called
        // again.
        return;
      }

    Channel channel = ChannelRegistry.getInstance().getChannel( getHeader( "DSEndpoint" ) );
    Subscriber subscriber;
    // A UserContext on the thread marks a WebSocket request, and the channel is then not
    // consulted.
    Object connection = ThreadContext.context.get();

    if( connection instanceof UserContext )
      subscriber = new WebSocketSubscriber( selector, subtopic, target, (UserContext) connection );
    else if( channel != null && channel.getWaitInterval() > 0 )
    {
      LongPollingSubscriber longPollingSubscriber = new LongPollingSubscriber( selector, subtopic, target );
      longPollingSubscriber.setWaitInterval( channel.getWaitInterval() );
      subscriber = longPollingSubscriber;
    }
    else
      subscriber = new PollingSubscriber( selector, subtopic, target );

    // The subscriber is registered before the handler runs. Only a RuntimeException can undo this,
    // because handleSubscribe declares no checked exceptions.
    subscriber.addClient( clientId );
    manager.addSubscriber( dsId, destination, subscriber );

    try
    {
      target.getServiceHandler().handleSubscribe( subscriber, this );
    }
    catch( RuntimeException exception )
    {
      // A subscriber its handler refuses does not stay registered.
      manager.removeSubscriber( subscriber );
      // The exception is rethrown so the client gets an ErrorMessage.
      throw exception;
    }
  }

  /**
   * The consumer leaves its subscriber; a subscriber without consumers is removed.
   */
  private void unsubscribe()
  {
    String dsId = getHeader( "DSId" );

    // Every subscriber of this destination that holds the consumer under this DSId gives it up,
    // not just the first one.
    for( Subscriber subscriber : SubscriptionsManager.getInstance().getSubscribers( destination ) )
      if( Objects.equals( subscriber.getDSId(), dsId ) && subscriber.getClientIDs().contains( clientId ) )
      {
        subscriber.removeClient( clientId );

        // Once its last consumer is gone, the subscriber is dropped and its handler told.
        if( subscriber.getClientCount() == 0 )
          remove( subscriber );
      }
  }

  private void remove( Subscriber subscriber )
  {
    // The subscriber leaves the manager first; then its handler is told, with this command as the
    // message.
    SubscriptionsManager.getInstance().removeSubscriber( subscriber );
    subscriber.getCurrentDestination().getServiceHandler().handleUnsubscribe( subscriber, this );
  }

  /**
   * The messages for every subscriber of the DSId. When there are none and a subscriber is
   * long-polling, the request waits for a publish, up to the longest wait interval.
   */
  private V3Message poll() throws InterruptedException
  {
    List<Subscriber> subscribers = SubscriptionsManager.getInstance().getSubscribersByDSId( getHeader( "DSId" ) );
    long waitInterval = 0;

    // Plain polling subscribers add no wait. With none long-polling, waitInterval stays 0 and the
    // loop drains once.
    for( Subscriber subscriber : subscribers )
      if( subscriber instanceof LongPollingSubscriber )
        waitInterval = Math.max( waitInterval, ( (LongPollingSubscriber) subscriber ).getWaitInterval() );

    // One deadline covers all subscribers; for example, intervals of 5000 and 20000 give a
    // deadline 20 s from now.
    long deadline = System.currentTimeMillis() + waitInterval;
    ArrayList messages = new ArrayList();

    while( true )
    {
      // The count is read before draining and handed to the wait, so a publish that lands during
      // the drain is not waited past.
      long arrivals = LongPollingSubscriber.getArrivals();

      for( Subscriber subscriber : subscribers )
      {
        // Each drained message is counted as sent at its subscriber's destination before it joins
        // the reply.
        ArrayList subscriberMessages = subscriber.getMessages();

        for( Object message : subscriberMessages )
          subscriber.getCurrentDestination().fireMessageSent( message );

        messages.addAll( subscriberMessages );
      }

      long left = deadline - System.currentTimeMillis();

      // The loop stops at the first drain that yields anything, or once the deadline has passed. A
      // wake-up with nothing for these subscribers waits again for the time left.
      if( !messages.isEmpty() || left <= 0 )
        break;

      LongPollingSubscriber.waitForArrival( arrivals, left );
    }

    // If nothing arrived in time, the reply is a plain acknowledgement.
    if( messages.isEmpty() )
      return new AcknowledgeMessage( this, null );

    CommandMessage reply = new CommandMessage();
    // Messages come back as a CLIENT_SYNC command whose payload is one array holding all of them.
    reply.operation = CLIENT_SYNC_OPERATION;
    // The reply is correlated by messageId only; unlike AcknowledgeMessage, it copies no clientId
    // or destination.
    reply.correlationId = messageId;
    reply.messageId = new GUID().toString().toUpperCase();
    reply.timestamp = System.currentTimeMillis();
    reply.headers = new Hashtable();
    reply.body = new BodyHolder( new Object[] { messages.toArray() } );
    return reply;
  }
}
