/*
 * Contract for checking handshakes: set the allowed origin and location, then validate a context's
 * handshake.
 */
package welmeto.messaging.websocket.handlers.protocols;

import welmeto.messaging.websocket.Context;

public abstract interface WebSocketAuthentication
{
  public abstract void setOrigin(String origin);

  public abstract void setLocation(String location);

  public abstract boolean checkHandshake(Context context);
}
