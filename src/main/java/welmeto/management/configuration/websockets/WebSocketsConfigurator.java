/*
 * Manages the list of WebSocket server ports by editing both the live WebSocketServerConfig and
 * its XML element through the Configurator base. add and update change the XML, save it, and
 * register the port in the live config. remove deletes the element through the base class and then
 * drops the port. getList reads ports only from the live config.
 */
package welmeto.management.configuration.websockets;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.ORBServerConfig;
import welmeto.config.WebSocketServerConfig;
import welmeto.management.Configurator;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class WebSocketsConfigurator extends Configurator<WebSocketServerConfig, WebSocketServer>
{
  private static WebSocketsConfigurator instance;

  private WebSocketsConfigurator()
  {

  }

  public static WebSocketsConfigurator getInstance()
  {
    // Created on the first call and reused afterwards.
    if( instance == null )
      instance = new WebSocketsConfigurator();

    return instance;
  }

  @Override
  protected WebSocketServerConfig getConfig()
  {
    return ORBServerConfig.getORBConfig().getWebSocketServerConfig();
  }

  @Override
  protected String getEachName()
  {
    // Matches the element name that add writes for each port.
    return "server-port";
  }

  public WebSocketServer add( WebSocketServer webSocketServer ) throws Exception
  {
    int portNum = webSocketServer.port;

    // The port is registered in the live config before the XML is written, so it stays active even
    // if the save later throws.
    getConfig().addPort( portNum, true );

    Document doc =  getConfigNode().getOwnerDocument();
    Node portNumElement = doc.createElement( "server-port" );
    portNumElement.setTextContent( String.valueOf( portNum ) );
    getConfigNode().appendChild( portNumElement );

    save();

    return webSocketServer;
  }

  public void remove( WebSocketServer webSocketServer ) throws Exception
  {
    super.removeNode( String.valueOf( webSocketServer.port ), true );
    getConfig().removePort(webSocketServer.port );
  }

  public void update( WebSocketServer webSocketServer,
                      WebSocketServer newWebSocketServer ) throws Exception
  {
    Node node = super.findNode( String.valueOf( webSocketServer.port ) );

    // A port with no matching element is logged at error level when that level is enabled, then
    // rejected.
    if( node == null )
    {
      String error = String.format( "WebSocket server with port number %s not found!", webSocketServer.port );

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      throw new IllegalArgumentException( error );
    }

    node.setTextContent( String.valueOf( newWebSocketServer.port ) );

    save();

    // The live config switches ports only after a successful save; for example, updating 8080 to
    // 8081 removes 8080 and then adds 8081.
    WebSocketServerConfig config = getConfig();

    config.removePort( webSocketServer.port );
    config.addPort( newWebSocketServer.port, true );
  }

  public List<WebSocketServer> getList()
  {
    int[] ports = getConfig().getPorts();
    ArrayList<WebSocketServer> servers = new ArrayList<WebSocketServer>();

    for( int port : ports )
      servers.add( new WebSocketServer( port ) );

    return servers;
  }
}
