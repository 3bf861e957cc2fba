/*
 * Application-facing side of a connection: carries user data and the detected protocol, relays
 * lifecycle events to an optional ContextDelegate, and sends data through the owning Context. Each
 * callback logs and swallows any Exception the delegate throws, so a delegate failure does not
 * reach the caller. String sends are UTF-8 encoded and go through the context's current handler,
 * while sendRaw and sendHandshake always use the DefaultHandler instance.
 */
package welmeto.messaging.websocket;

import java.nio.charset.Charset;
import java.util.Hashtable;

import welmeto.messaging.websocket.handlers.DefaultHandler;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class UserContext
{
  private Context context = null;

  public DataFrame dataFrame = null;
  public static Charset UTF8ENCODING = Charset.forName( "UTF-8" );

  public Object data = null;

  public Protocol protocol = Protocol.None;
  protected ContextDelegate delegate;
  public Header header;

  public UserContext( Context context )
  {
    this.context = context;
    this.header = context.header;
  }

  public void setDelegate( ContextDelegate delegate )
  {
    this.delegate = delegate;
  }

  public void onConnect()
  {
    try
    {
      // Without a delegate, events are dropped silently.
      if ( delegate != null )
        delegate.onConnect( this );
    }
    catch ( Exception e )
    {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log( ILoggingConstants.EXCEPTION, "Fatal Error in user specified OnConnect", e);
    }
  }

  public void onDisconnect()
  {
    try
    {
      // The flag is cleared before the delegate runs, so the connection counts as closed even if
      // the delegate then throws.
      context.connected = false;

      if ( delegate != null )
        delegate.onDisconnect( this );
    }
    catch ( Exception e )
    {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log( ILoggingConstants.EXCEPTION, "Fatal Error in user specified OnDisconnect", e);
    }
  }

  public void onSend()
  {
    try
    {
      if ( delegate != null )
        delegate.onSend( this );
    }
    catch ( Exception e )
    {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log( ILoggingConstants.EXCEPTION, "Fatal Error in user specified OnSend", e);
    }
  }

  public void onReceive()
  {
    try
    {
      if ( delegate != null )
        delegate.onReceive( this );
    }
    catch ( Exception e )
    {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log( ILoggingConstants.EXCEPTION, "Fatal Error in user specified OnReceive", e);
    }
  }

  public void send( String data )
  {
    send( data, false );
  }

  public void send( String data, boolean close )
  {
    // Strings are encoded as UTF-8 before going to the handler; data must not be null.
    send( data.getBytes( UTF8ENCODING ), close );
  }

  public void send( byte[] data, boolean close )
  {
    // Goes through context.handler, which can differ from the default, unlike sendRaw below.
    context.handler.send( data, context, close );
  }

  public void sendRaw( byte[] data )
  {
    // Always uses the DefaultHandler singleton, whatever handler the context holds.
    DefaultHandler.getInstance().send( data, context, false );
  }

  public void sendHandshake( int statusCode, String statusDescription, Hashtable<String, String> headers, byte[] body )
  {
    DefaultHandler.getInstance().sendHandshake( statusCode, statusDescription, headers, body, context );
  }
}
