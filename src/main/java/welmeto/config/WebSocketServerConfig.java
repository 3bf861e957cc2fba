/*
 * Keeps the set of running WebSocket server ports in line with the websockets configuration
 * section. configure compares the configured server-port entries with the ports already running.
 * It starts the new ones through addPort and stops those no longer listed through removePort. The
 * port set is static, so every instance and every reconfiguration shares one view of the running
 * servers.
 */
package welmeto.config;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

import welmeto.messaging.websocket.server.WebSocketServer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class WebSocketServerConfig extends ConfigHandler
{
  /**
   * Shared across instances; holds every port that has been added and not removed since startup.
   */
  private static Set<Integer> ports = new HashSet<Integer>();

  public String getSectionWrapperName()
  {
    return "websockets";
  }

  @Override
  public void configure( org.w3c.dom.Node root )
  {
    // Does nothing on App Engine production or Heroku, and then leaves running servers untouched.
    if( StartUpMode.isGAE( StartUpMode.PRODUCTION ) || StartUpMode.isHEROKU() )
      return;

    super.configure( root );

    // Works on a copy: each configured port is removed from it, and whatever remains is stopped
    // below. For example, with 8080 and 9090 running and a config listing 9090 and 7070, 7070 is
    // started, 8080 is stopped and 9090 is left alone.
    Set<Integer> runningPorts = new HashSet<Integer>( ports );

    for( Node wsNode = getXMLNode().getFirstChild(); wsNode != null; wsNode = wsNode.getNextSibling() )
    {
      if( wsNode.getNodeName().equals( "server-port" ) )
      {
        try
        {
          // A non-numeric entry is logged and skipped; it neither starts nor stops anything.
          int port = Integer.parseInt( wsNode.getTextContent().trim() );
          boolean running = runningPorts.remove( port );

          if( !running )
            addPort( port, true );
        }
        catch( NumberFormatException exception )
        {
          String error = "Unable to parse web socket server port number - " + wsNode.getTextContent().trim();

          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, error );
        }
        catch( IOException exception )
        {
          String error = "Unable to start web socket server due to exception";
          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, error );

          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, error, exception );
        }
      }
    }

    for( Integer port : runningPorts )
      removePort( port );
  }

  public void addPort( int port, boolean startServer )
          throws IOException
  {
    // Set.add returns false for a port already present, so a duplicate never starts a second
    // server. With startServer false, the port is only recorded.
    if( ports.add( port ) && startServer )
      {
        if( Log.isLogging( ILoggingConstants.INFO ) )
          Log.log( ILoggingConstants.INFO, "Starting Web Socket server on port " + port );

        WebSocketServer.start( port );
      }
  }

  public void removePort( int port )
  {
    ports.remove( port );
    WebSocketServer.stop( port );
  }

  /**
   * The order follows HashSet iteration and is not sorted.
   */
  public int[] getPorts()
  {
    int[] portsArray = new int[ports.size()];
    int i = 0;

    for( Integer port : ports )
      portsArray[ i++ ] = port;

    return portsArray;
  }
}
