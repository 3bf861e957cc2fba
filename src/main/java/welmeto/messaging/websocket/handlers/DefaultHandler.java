/*
 * First handler for a new connection. It parses the upgrade request into a Header, picks the
 * protocol handler and data frame that match the detected protocol, and forwards the request to
 * that handler; an unknown protocol gets a 501 reply. One shared instance is created lazily under
 * the base class lock. Sends for a connection are serialised through the context's sendReady
 * semaphore, which is released in a finally block.
 */
package welmeto.messaging.websocket.handlers;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.Cookie;

import welmeto.messaging.websocket.Context;
import welmeto.messaging.websocket.Header;
import welmeto.messaging.websocket.Protocol;
import welmeto.messaging.websocket.UserContext;
import welmeto.messaging.websocket.handlers.protocols.hybi00.DataFrame;
import welmeto.messaging.websocket.handlers.protocols.hybi00.WebSocketHandler;

public class DefaultHandler extends Handler
{
  private static DefaultHandler _instance;

  private DefaultHandler() {}

  /**
   * Creates the shared instance on the first call while holding the lock inherited from Handler,
   * so concurrent first calls get the same instance.
   */
  public static DefaultHandler getInstance()
  {
    try
    {
      _createLock.acquire();
    }
    catch (InterruptedException e) {}

    if (_instance == null)
      _instance = new DefaultHandler();

    _createLock.release();

    return _instance;
  }

  public void handleRequest(Context context, Hashtable<String, String> headers, List<Cookie> cookies)
  {
    // A further request to this handler on a context that is already set up disposes that context;
    // otherwise the request is the handshake.
    if (context.isSetup())
      context.dispose();
    else
      processHeader(context, headers, cookies);
  }

  public void processHeader(Context context, Hashtable<String, String> headers, List<Cookie> cookies)
  {
    // When no headers are passed in, the request text is decoded as UTF-8 from the start of the
    // context's buffer up to its limit.
    if (headers == null)
    {
      byte[] bs = context.buffer.array();
      int limit = context.buffer.limit();
      UserContext userContext = context.userContext;
      String data = new String(bs, 0, limit, UserContext.UTF8ENCODING);

      context.header = new Header(data);
    }
    else
    {
      context.header = new Header(headers, cookies);
    }

    context.header.init();
    // The handler and data frame must come from the same protocol, because the handler later reads
    // frames through userContext.dataFrame.
    if (context.header.protocol == Protocol.WebSocketHybi00)
    {
      context.handler = WebSocketHandler.getInstance();
      context.userContext.dataFrame = new DataFrame();
    }
    else if (context.header.protocol == Protocol.WebSocketHybi10)
    {
      context.handler = welmeto.messaging.websocket.handlers.protocols.hybi10.WebSocketHandler.getInstance();
      context.userContext.dataFrame = new welmeto.messaging.websocket.handlers.protocols.hybi10.DataFrame();
    }
    else
    {
      context.header.protocol = Protocol.None;
    }

    // Passing the same headers and cookies lets the protocol handler run its own handshake check
    // on this context.
    if (context.header.protocol != Protocol.None)
      context.handler.handleRequest(context, headers, cookies);
    else
      context.userContext.send("HTTP/1.1 501 Not Implemented", true);
  }

  /**
   * Sends raw bytes with no framing. onSend fires after the write, and when close is set the
   * context is disposed while the send lock is still held.
   */
  public void send(byte[] data, Context context, boolean close)
  {
    try
    {
      context.sendReady.acquire();
    }
    catch (InterruptedException e) {}

    try
    {
      context.send(data, 0, data.length);

      context.userContext.onSend();

      if (close)
        context.dispose();
    }
    catch (Throwable t)
    {
      return;
    }
    finally
    {
      context.sendReady.release();
    }
  }

  /**
   * Handshake output goes through the connection's I/O handler under the same send lock, so it
   * cannot interleave with data sends.
   */
  public void sendHandshake(int statusCode, String statusDescription, Hashtable<String,String> headers, byte[] body, Context context)
  {
    try
    {
      context.sendReady.acquire();
    }
    catch (InterruptedException e) {}

    try
    {
      context.ioHandler.sendHandshake(statusCode, statusDescription, headers, body);
    }
    catch (Throwable t)
    {
      return;
    }
    finally
    {
      context.sendReady.release();
    }
  }
}
