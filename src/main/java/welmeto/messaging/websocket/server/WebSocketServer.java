package welmeto.messaging.websocket.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * A WebSocket listener on a configured port (websockets of welmeto-config.xml), and the writes and
 * closes of its connections.
 */
public class WebSocketServer
{
  private static final Map<Integer, WebSocketServer> servers = new HashMap<Integer, WebSocketServer>();

  private final ServerSocketChannel listener;

  private WebSocketServer( int port ) throws IOException
  {
    listener = ServerSocketChannel.open();

    try
    {
      listener.socket().bind( new InetSocketAddress( port ) );
    }
    catch( IOException exception )
    {
      listener.close();
      throw exception;
    }
  }

  /**
   * Listens on the port, unless a server already does.
   */
  public static synchronized void start( int port ) throws IOException
  {
    if( !servers.containsKey( port ) )
      servers.put( port, new WebSocketServer( port ) );
  }

  /**
   * Closes the listener of the port, if any.
   */
  public static synchronized void stop( int port )
  {
    WebSocketServer server = servers.remove( port );

    if( server != null )
      close( server.listener );
  }

  private static void close( java.nio.channels.Channel channel )
  {
    try
    {
      channel.close();
    }
    catch( IOException exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to close web socket channel", exception );
    }
  }

  /**
   * Writes all the bytes to the connection; a connection that fails is closed.
   */
  public void send( SocketChannel channel, byte[] data )
  {
    try
    {
      ByteBuffer buffer = ByteBuffer.wrap( data );

      while( buffer.hasRemaining() )
        channel.write( buffer );
    }
    catch( IOException exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to write to web socket channel", exception );

      closeChannel( channel );
    }
  }

  public void closeChannel( SocketChannel channel )
  {
    close( channel );
  }
}
