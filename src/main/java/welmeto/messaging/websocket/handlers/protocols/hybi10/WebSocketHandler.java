package welmeto.messaging.websocket.handlers.protocols.hybi10;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.Cookie;

import welmeto.messaging.websocket.Context;
import welmeto.messaging.websocket.DataState;
import welmeto.messaging.websocket.UserContext;
import welmeto.messaging.websocket.handlers.DefaultHandler;
import welmeto.messaging.websocket.handlers.Handler;

/**
 * Singleton handler for RFC 6455 connections: answers the opening handshake, then parses frames
 * on later requests, as the hybi00 handler does.
 */
public class WebSocketHandler extends Handler
{
  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  /**
   * Created on first call and shared by every RFC 6455 connection.
   */
  private static WebSocketHandler _instance;

  private WebSocketHandler() {}

  /**
   * Only one instance is created while _createLock is held, so concurrent first calls still get
   * the same handler.
   */
  public static WebSocketHandler getInstance()
  {
    try
    {
      _createLock.acquire();
    }
    catch( InterruptedException e ) {}

    if( _instance == null )
      _instance = new WebSocketHandler();

    _createLock.release();

    return _instance;
  }

  /**
   * Set up: drains every whole frame in the buffer. A complete message of Context.PingCommand gets
   * Context.PongCommand back and counts as a ping; any other goes to onReceive. A ping frame gets
   * a pong with its payload, a close frame a close frame with its status, and then the connection
   * is closed.
   */
  public void handleRequest( Context context, Hashtable<String, String> headers, List<Cookie> cookies )
  {
    if( !context.isSetup() )
    {
      // The first request of a connection is always the handshake; frames are parsed only once
      // setup is done.
      handshake( context );
      return;
    }

    // The connection's frame keeps bytes across calls, so a frame split over several reads
    // completes on a later call.
    DataFrame frame = (DataFrame)context.userContext.dataFrame;

    // One read can carry several frames, so each pass handles one whole frame until only part of a
    // frame, or nothing, is left.
    while( true )
    {
      frame.append( context.buffer );
      DataState state = frame.getState();

      if( state == DataState.Empty || state == DataState.Incomplete )
        return;

      if( state == DataState.Complete )
      {
        if( Context.PingCommand.equals( frame.toString() ) )
        {
          context.userContext.send( Context.PongCommand );
          // Counts consecutive ping messages; any other message resets the count to zero.
          context.pings += 1;
        }
        else
        {
          context.pings = 0;
          context.userContext.onReceive();
        }
      }
      else if( state == DataState.Ping )
      {
        write( frame.wrap( frame.control, DataFrame.PONG ), context, false );
      }
      else if( state == DataState.Closed )
      {
        write( frame.wrap( frame.control, DataFrame.CLOSE ), context, true );
        // Nothing after a close frame is handled.
        return;
      }

      context.reset();
    }
  }

  /**
   * Answers with Sec-WebSocket-Accept, base64 of the SHA-1 of the key and the RFC 6455 GUID, and
   * the first subprotocol the client offers. A request without a key gets 400 and is closed.
   */
  private static void handshake( Context context )
  {
    String key = context.header.getValue( "sec-websocket-key" );

    if( key == null )
    {
      context.userContext.sendHandshake( 400, "Bad Request", new Hashtable<String, String>(), null );
      context.dispose();
      return;
    }

    Hashtable<String, String> fields = new Hashtable<String, String>();
    fields.put( "Upgrade", "websocket" );
    fields.put( "Connection", "Upgrade" );

    try
    {
      // Surrounding whitespace is trimmed from the key before hashing. The 20-byte SHA-1 digest
      // always encodes to 28 base64 characters.
      byte[] digest = MessageDigest.getInstance( "SHA-1" ).digest( ( key.trim() + GUID ).getBytes( UserContext.UTF8ENCODING ) );
      fields.put( "Sec-WebSocket-Accept", Base64.getEncoder().encodeToString( digest ) );
    }
    catch( NoSuchAlgorithmException e )
    {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException( e );
    }

    String subProtocol = context.header.getValue( "sec-websocket-protocol" );

    if( subProtocol != null )
      fields.put( "Sec-WebSocket-Protocol", subProtocol.split( "," )[ 0 ].trim() );

    context.userContext.sendHandshake( 101, "Switching Protocols", fields, null );
    // The protocol is copied before the header is dropped on the next line.
    context.userContext.protocol = context.header.protocol;
    context.header = null;
    // From here on, requests go to frame parsing instead of the handshake.
    context.setIsSetup( true );
  }

  public void sendHandshake( int statusCode, String statusDescription, Hashtable<String, String> headers, byte[] body, Context context )
  {
    DefaultHandler.getInstance().sendHandshake( statusCode, statusDescription, headers, body, context );
  }

  /**
   * Sends the data as one text frame.
   */
  public void send( byte[] data, Context context, boolean close )
  {
    write( context.userContext.dataFrame.wrap( data ), context, close );
  }

  /**
   * Writes a frame as DefaultHandler writes any bytes: under sendReady, errors dropped.
   */
  private static void write( byte[] frame, Context context, boolean close )
  {
    DefaultHandler.getInstance().send( frame, context, close );
  }
}
