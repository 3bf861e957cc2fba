/*
 * Carries one WebSocket server port number for the configurator.
 */
package welmeto.management.configuration.websockets;

public class WebSocketServer
{
  public int port;

  public WebSocketServer()
  {

  }

  public WebSocketServer( int port )
  {
    this.port = port;
  }
}
