/*
 * Handles hybi00 connections after DefaultHandler has chosen this protocol. Before setup, a
 * request runs the handshake check and either marks the context as set up or disposes it. After
 * setup, the buffer is read frame by frame: a "7" gets a ping reply and other messages go to the
 * user context. Outgoing data is wrapped in 0x00/0xFF framing and written under the context's send
 * lock.
 */
package welmeto.messaging.websocket.handlers.protocols.hybi00;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.Cookie;

import welmeto.messaging.websocket.Context;
import welmeto.messaging.websocket.DataState;
import welmeto.messaging.websocket.handlers.Handler;

public class WebSocketHandler extends Handler
{
  private static WebSocketHandler _instance;

  private WebSocketHandler()
  {
    // Each instance holds the shared hybi00 authenticator, which Authenticate reaches through
    // context.handler.
    authentication = WebSocketAuthentication.getInstance();
  }

  public static WebSocketHandler getInstance()
  {
    try
    {
      _createLock.acquire();
    }
    catch (InterruptedException e) {}
    if (_instance == null)
    {
      _instance = new WebSocketHandler();
    }

    _createLock.release();

    return _instance;
  }

  public void handleRequest(Context context, Hashtable<String, String> headers, List<Cookie> cookies)
  {
    if (context.isSetup())
    {
      // Loops until append reports Empty or Incomplete, so a buffer that holds several frames
      // gives several callbacks.
      while (true)
      {
        context.userContext.dataFrame.append(context.buffer);

        DataState frameState = context.userContext.dataFrame.getState();

        if ((frameState == DataState.Empty) || (frameState == DataState.Incomplete))
          return;
        String command;
        if (frameState == DataState.Complete)
        {
          // A one-byte payload may be a ping; a payload of any other length is an ordinary
          // message.
          switch (context.userContext.dataFrame.getLength())
          {
          case 1:
            command = context.userContext.dataFrame.toString();

            if ("7".equals(command))
            {
              SendPingResponse(context);

              // pings counts consecutive pings, and any other message resets it to zero.
              context.pings += 1;
            }
            else
            {
              context.pings = 0;
              context.userContext.onReceive();
            }
            break;
          default:
            context.pings = 0;

            context.userContext.onReceive();
          }
        }
        else if (frameState == DataState.Closed)
        {
          context.userContext.send(new byte[0], true);
        }
        // Resets the context between frames before the loop appends the next one.
        context.reset();
      }

    }
    else {
      Authenticate(context);
    }
  }

  private static void Authenticate(Context context)
  {
    if (context.handler.authentication.checkHandshake(context))
    {
      context.userContext.protocol = context.header.protocol;
      // The parsed header is dropped once its protocol has been copied to the user context.
      context.header = null;

      context.setIsSetup(true);
    }
    else
    {
      context.dispose();
    }
  }

  public void sendHandshake(int statusCode, String statusDescription, Hashtable<String, String> headers, byte[] body, Context context)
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
    catch (Exception e) {
    }
    finally {
      context.sendReady.release();
    }
  }

  /**
   * Wraps the data before taking the lock; the framed bytes go out in a single send, and when
   * close is set the context is disposed afterwards.
   */
  public void send(byte[] data, Context context, boolean close)
  {
    byte[] wrappedData = context.userContext.dataFrame.wrap(data);

    try
    {
      context.sendReady.acquire();
    }
    catch (InterruptedException e) {}

    try
    {
      context.send(wrappedData, 0, wrappedData.length);
      context.userContext.onSend();

      if (close)
        context.dispose();
    }
    catch (Exception e) {
    }
    finally {
      context.sendReady.release();
    }
  }

  /**
   * Replies to a ping with the same "7" through the user context.
   */
  private static void SendPingResponse(Context context)
  {
    context.userContext.send("7");
  }
}
