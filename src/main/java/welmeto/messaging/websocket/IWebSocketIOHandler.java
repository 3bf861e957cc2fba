/*
 * Transport operations a Context needs from the underlying connection: mark it connected, report
 * its port, send the handshake response, write bytes and close.
 */
package welmeto.messaging.websocket;

import java.util.Hashtable;

public interface IWebSocketIOHandler
{
  void setConnected();
  int getPort();
  void sendHandshake( int statusCode, String responseStatus, Hashtable<String, String> fields, byte[] responseBody );
  void write( byte[] buffer, int offset, int size );
  void close();
}
