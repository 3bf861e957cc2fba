/*
 * Sends a connection's output over an NIO socket channel by handing bytes to the owning
 * WebSocketServer, which does the actual sending and closing. sendHandshake turns an HTTP status
 * line and headers into UTF-8 text, appends an optional body, and sends it all as one buffer.
 * write copies a slice into its own array before sending it. close asks the server to close the
 * channel.
 */
package welmeto.messaging.websocket.adapters;

import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import welmeto.messaging.websocket.IWebSocketIOHandler;
import welmeto.messaging.websocket.UserContext;
import welmeto.messaging.websocket.server.WebSocketServer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class SocketAdapter implements IWebSocketIOHandler
{
  private WebSocketServer server;
  private SocketChannel channel;

  public SocketAdapter(WebSocketServer server, SocketChannel channel)
  {
    this.server = server;
    this.channel = channel;
  }

  public void setConnected() {}

  public int getPort()
  {
    return channel.socket().getPort();
  }

  public void sendHandshake(int statusCode, String statusDescription, Hashtable<String,String> headers, byte[] body)
  {
    StringBuilder sb = new StringBuilder();

    // Builds the status line, e.g. 101 with "Web Socket Protocol Handshake" gives "HTTP/1.1 101
    // Web Socket Protocol Handshake\r\n".
    sb.append("HTTP/1.1 ").append(statusCode).append(" ").append(statusDescription).append("\r\n");

    // Header order follows Hashtable iteration, not the order in which the entries were put.
    for (String key : headers.keySet())
    {
      if (Log.isLogging(ILoggingConstants.DEBUG))
      {
        Log.log(ILoggingConstants.DEBUG, "Header name: " + key);
        Log.log(ILoggingConstants.DEBUG, "Header value: " + headers.get(key));
      }

      sb.append(key).append(": ").append(headers.get(key)).append("\r\n");
    }

    // The blank line ends the header block; the body, if any, follows right after it.
    sb.append("\r\n");

    if (Log.isLogging(ILoggingConstants.DEBUG))
    {
      Log.log(ILoggingConstants.DEBUG, "Sending handshake:\n" + sb.toString());
    }

    byte[] messageBytes = sb.toString().getBytes(UserContext.UTF8ENCODING);
    if ((body != null) && (body.length > 0))
    {
      byte[] temp = new byte[messageBytes.length + body.length];

      System.arraycopy(messageBytes, 0, temp, 0, messageBytes.length);
      System.arraycopy(body, 0, temp, messageBytes.length, body.length);

      messageBytes = temp;
    }

    server.send(channel, messageBytes);
  }

  public void write(byte[] buffer, int offset, int length)
  {
    // Copies only when the slice is not the whole array, e.g. offset 2 and length 5 of a 10-byte
    // buffer sends a new 5-byte array.
    if ((offset != 0) || (length != buffer.length))
    {
      byte[] temp = new byte[length];

      System.arraycopy(buffer, offset, temp, 0, length);
      buffer = temp;
    }

    server.send(channel, buffer);
  }

  public void close()
  {
    server.closeChannel(channel);
  }
}
