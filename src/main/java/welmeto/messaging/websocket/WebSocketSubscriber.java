package welmeto.messaging.websocket;

import java.util.Collections;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.messaging.v3.IDataPush;
import welmeto.messaging.v3.Subscriber;
import welmeto.v3types.core.IDestination;
import welmeto.writer.AMFXFormatter;

/**
 * A subscriber whose subscribe came over a WebSocket connection: each message its destination's
 * handler delivers is written to the connection as it arrives, an AMFX body without target.
 */
public class WebSocketSubscriber extends Subscriber implements IDataPush
{
  private final UserContext connection;

  public WebSocketSubscriber( String selector, String subtopic, IDestination destination, UserContext connection ) throws Exception
  {
    super( selector, subtopic, destination );
    this.connection = connection;
  }

  public UserContext getConnection()
  {
    return connection;
  }

  public void deliverMessage( Object message )
  {
    // Only what filterMessages returns for this one-element list is pushed.
    for( Object received : filterMessages( Collections.singletonList( message ) ) )
    {
      Message push = new Message( 3, new Header[ 0 ], new Body[] { new Body( null, null, null ) } );
      push.setFormatter( new AMFXFormatter() );
      push.setResponseBodyData( received );
      MessagingDelegate.send( connection, push );
      // send logs and swallows write errors, so this fires whether or not the push reached the
      // connection.
      getCurrentDestination().fireMessageSent( received );
    }
  }
}
