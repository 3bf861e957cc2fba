/*
 * Holds the per-connection state of a WebSocket: the receive buffer, the connected and setup
 * flags, the parsed handshake header, the frame handler, and the I/O handler that does the actual
 * writes and closes. A UserContext is created alongside it and receives the disconnect callback.
 * Incoming bytes accumulate through addData, and setIsSetup(true) marks the end of the handshake.
 * dispose closes the I/O side and notifies the user context at most once.
 */
package welmeto.messaging.websocket;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import welmeto.messaging.websocket.handlers.DefaultHandler;
import welmeto.messaging.websocket.handlers.Handler;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class Context
{
  public static final String PingCommand = "7";
  public static final String PongCommand = "7";

  public UserContext userContext = null;

  public boolean connected = true;

  /**
   * Fixed capacity of 2048 bytes and nothing grows it. addData throws from the buffer when the
   * unread bytes plus the new bytes exceed it.
   */
  public ByteBuffer buffer = ByteBuffer.allocate( 2048 );

  public int pings = 0;

  private Boolean _isSetup = false;
  public void setIsSetup( boolean value )
  {
    // ioHandler must already be set. Switching to set-up also discards whatever the buffer holds.
    if ( value ) {
      ioHandler.setConnected();
      buffer.clear();
    }

    _isSetup = value;
  }

  public boolean isSetup()
  {
    return _isSetup;
  }

  public Handler handler = DefaultHandler.getInstance();

  /**
   * Each semaphore has one permit and fair ordering, so at most one thread holds it at a time and
   * waiters are served in arrival order.
   */
  public Semaphore receiveReady = new Semaphore( 1, true );

  public Semaphore sendReady = new Semaphore( 1, true );

  public Header header = null;

  public IWebSocketIOHandler ioHandler;

  public int getPort()
  {
    return ioHandler.getPort();
  }

  public Context()
  {
    // UserContext copies header now, while it is still null, so a header assigned later is not
    // seen through userContext.header.
    userContext = new UserContext( this );
  }

  public void addData( byte[] data )
  {
    // The buffer is in read mode here. If bytes were already consumed (position above 0), compact
    // moves the unread rest to the front; e.g. limit 10 and position 4 leave 6 bytes at 0..5, and
    // the new data goes in at 6. Otherwise, while a frame is Incomplete, the write position moves
    // to the current limit and the limit grows by data.length, so the new bytes land after the
    // kept ones.
    if ( buffer.position() != 0 )
      buffer.compact();
    else if ( userContext.dataFrame != null && userContext.dataFrame.getState() == DataState.Incomplete )
      buffer.position( buffer.limit() ).limit( buffer.limit() + data.length );

    buffer.put( data );
    // Flip returns to read mode with position 0 and the limit at the end of the written bytes;
    // e.g. 6 kept plus 5 new gives limit 11.
    buffer.flip();
  }

  public void send( byte[] buffer, int offset, int size )
  {
    ioHandler.write( buffer, offset, size );
  }

  public void dispose()
  {
    try{
      ioHandler.close();
    }catch(Exception e){
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log( ILoggingConstants.EXCEPTION, "Client Already Disconnected", e );
    }finally{
      // connected guards the callback. Repeated dispose calls close the handler again but notify
      // the user context only once.
      if (connected){
        connected = false;
        userContext.onDisconnect();
      }
    }
  }

  public void reset()
  {
    // Only a Complete frame is cleared; an Incomplete one is kept so that later bytes can still be
    // appended to it.
    if( userContext.dataFrame != null && userContext.dataFrame.getState() == DataState.Complete )
      userContext.dataFrame.clear();
  }
}
