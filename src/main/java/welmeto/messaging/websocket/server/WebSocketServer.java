package welmeto.messaging.websocket.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import welmeto.messaging.websocket.Context;
import welmeto.messaging.websocket.DataState;
import welmeto.messaging.websocket.MessagingDelegate;
import welmeto.messaging.websocket.adapters.SocketAdapter;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * A WebSocket listener on a configured port (websockets of welmeto-config.xml), and the writes and
 * closes of its connections. Each accepted connection gets a Context, with a MessagingDelegate, and a
 * thread of its own that feeds what it reads to the Context's handler.
 */
public class WebSocketServer
{
  /**
   * Servers by port. Only the static synchronized start and stop use the map.
   */
  private static final Map<Integer, WebSocketServer> servers = new HashMap<Integer, WebSocketServer>();

  private final ServerSocketChannel listener;
  private final Thread acceptor;

  private WebSocketServer( int port ) throws IOException
  {
    listener = ServerSocketChannel.open();

    try
    {
      listener.socket().bind( new InetSocketAddress( port ) );
    }
    catch( IOException exception )
    {
      // A failed bind closes the channel before the error is rethrown, so it is not left open.
      listener.close();
      throw exception;
    }

    acceptor = spawn( "WebSocket server " + port, this::accept );
  }

  private static Thread spawn( String name, Runnable task )
  {
    Thread thread = new Thread( task, name );
    // Daemon threads, so neither the listener nor any connection keeps the JVM running.
    thread.setDaemon( true );
    thread.start();
    return thread;
  }

  /**
   * Accepts until stop closes the listener.
   */
  private void accept()
  {
    try
    {
      while( true )
      {
        SocketChannel channel = listener.accept();
        // Each accepted connection gets its own thread, and accept blocks again right away.
        spawn( "WebSocket connection " + channel.socket().getRemoteSocketAddress(), () -> receive( channel ) );
      }
    }
    catch( IOException exception )
    {
      // stop closes the listener, which ends accept with an exception; that case is not logged
      // because the listener is already closed.
      if( listener.isOpen() && Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Web socket server stopped accepting connections", exception );
    }
  }

  /**
   * Reads until the peer closes or the connection is disposed. Each read takes no more than the
   * Context buffer can still hold; the buffer holds nothing yet unless a frame is incomplete.
   */
  private void receive( SocketChannel channel )
  {
    Context context = new Context();
    context.ioHandler = new SocketAdapter( this, channel );
    context.userContext.setDelegate( new MessagingDelegate() );
    context.userContext.onConnect();

    try
    {
      while( context.connected )
      {
        ByteBuffer held = context.buffer;
        // True when the buffer holds no partial frame whose rest must be kept.
        boolean empty = context.userContext.dataFrame == null || context.userContext.dataFrame.getState() != DataState.Incomplete;

        // a frame larger than the buffer: make room for the rest of it
        if( !empty && held.remaining() == held.capacity() )
        {
          // A full 4096-byte buffer becomes 8192 bytes, with the 4096 held bytes at the front,
          // ready to read.
          context.buffer = ByteBuffer.allocate( 2 * held.capacity() );
          context.buffer.put( held ).flip();
          held = context.buffer;
        }

        // Reads no more than fits beside the held bytes: with 8192 capacity and 4096 held, up to
        // 4096.
        ByteBuffer chunk = ByteBuffer.allocate( held.capacity() - ( empty ? 0 : held.remaining() ) );

        // read returns -1 once the peer has closed its side.
        if( channel.read( chunk ) < 0 )
          break;

        // The handler runs holding receiveReady, which is released even if handling throws.
        context.receiveReady.acquire();

        try
        {
          // Only the bytes actually read are passed on, not the whole chunk.
          context.addData( Arrays.copyOf( chunk.array(), chunk.position() ) );
          context.handler.handleRequest( context, null, null );
        }
        finally
        {
          context.receiveReady.release();
        }
      }
    }
    catch( Exception exception )
    {
      // Failures after the connection was marked disconnected are expected and not logged.
      if( context.connected && Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Web socket connection failed", exception );
    }

    // Runs at end of stream and after a failure alike.
    context.dispose();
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
   * Closes the listener of the port, if any. An accept under way finishes the close, so this waits
   * for the accepting thread: the port is free when it returns.
   */
  public static synchronized void stop( int port )
  {
    WebSocketServer server = servers.remove( port );

    if( server != null )
    {
      close( server.listener );

      try
      {
        server.acceptor.join();
      }
      catch( InterruptedException exception )
      {
        // Keeps the interrupt status for the caller; the port may still be in use then.
        Thread.currentThread().interrupt();
      }
    }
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

      // A write can take only part of the buffer, so it repeats until every byte is written.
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
