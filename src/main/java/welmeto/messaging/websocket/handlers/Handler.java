/*
 * Base type for the connection handlers. Each subclass handles incoming requests, sends handshakes
 * and sends data for a given Context.
 */
package welmeto.messaging.websocket.handlers;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.servlet.http.Cookie;

import welmeto.messaging.websocket.Context;
import welmeto.messaging.websocket.handlers.protocols.WebSocketAuthentication;

public abstract class Handler
{
  public WebSocketAuthentication authentication = null;
  /**
   * A single fair semaphore shared by every subclass, used to guard lazy singleton creation.
   */
  protected static Semaphore _createLock = new Semaphore(1, true);

  public abstract void handleRequest(Context context, Hashtable<String, String> headers, List<Cookie> cookies);

  public abstract void sendHandshake(int statusCode, String statusDescription, Hashtable<String, String> headers, byte[] body, Context context);

  public abstract void send(byte[] data, Context context, boolean close);
}
