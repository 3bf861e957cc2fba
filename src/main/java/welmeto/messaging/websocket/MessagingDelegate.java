package welmeto.messaging.websocket;

import java.io.ByteArrayInputStream;

import welmeto.dispatch.Dispatchers;
import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.reader.AMFXReader;
import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.writer.IProtocolFormatter;
import welmeto.writer.MessageWriter;

/**
 * Carries messaging over a WebSocket connection: each text message received is one AMFX request,
 * dispatched as an application/xml POST is, and its reply goes back as a text message. A subscribe
 * made over the connection makes a WebSocketSubscriber of it; they are unsubscribed when it closes.
 */
public class MessagingDelegate implements ContextDelegate
{
  public void onConnect( UserContext context )
  {
  }

  public void onSend( UserContext context )
  {
  }

  public void onReceive( UserContext context )
  {
    Message message;

    try
    {
      // The whole payload of the data frame is read as one AMFX message.
      message = new AMFXReader().readMessage( new ByteArrayInputStream( context.dataFrame.toBytes() ) );
    }
    catch( Exception exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to read web socket message as AMFX", exception );

      // A message that cannot be read gets no reply, and the connection stays open.
      return;
    }

    // This must come before dispatch, so code the dispatchers run on this thread can find the
    // connection.
    ThreadContext.context.set( context );

    if( !Dispatchers.dispatch( message ) )
    {
      // When no dispatcher takes the message, the client receives a fault on /onStatus instead of
      // nothing.
      message.setResponseBodyData( new ServiceException( "None of the dispatchers were able to handle the request." ) );
      message.setResponseURI( "/onStatus" );
    }

    send( context, message );
  }

  /**
   * Writes the replies of the message with its formatter, as one text message.
   */
  static void send( UserContext context, Message message )
  {
    IProtocolFormatter formatter = message.getFormatter();

    try
    {
      MessageWriter.writeObject( message, formatter );
      context.send( formatter.getBytes(), false );
    }
    catch( Exception exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to write web socket message", exception );
    }
    finally
    {
      // cleanup runs even when writing or sending fails.
      formatter.cleanup();
    }
  }

  public void onDisconnect( UserContext context )
  {
    SubscriptionsManager manager = SubscriptionsManager.getInstance();

    // Connections are compared by identity, so only subscribers made over this very connection are
    // removed.
    for( WebSocketSubscriber subscriber : manager.getSubscribers( WebSocketSubscriber.class ) )
      if( subscriber.getConnection() == context )
      {
        manager.removeSubscriber( subscriber );
        // Each subscriber is removed from the manager first, and then its destination's handler is
        // told.
        subscriber.getCurrentDestination().getServiceHandler().handleUnsubscribe( subscriber, null );
      }
  }
}
