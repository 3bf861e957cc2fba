package welmeto.data.management;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.red5.server.Client;
import org.red5.server.Scope;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * The DataService Red5 application (on the stand-in host): a client that subscribes over its
 * connection is online until the connection closes.
 */
public class DataServiceTest
{
  @Test
  public void subscriberIsOnlineWhileConnected()
  {
    Scope app = new Scope( new Scope( null, "default" ), "DataService" );
    DataService dataService = new DataService();
    app.setHandler( dataService );
    RTMPConnection connection = new RTMPConnection( new Client(), "localhost", "127.0.0.2", 50002 );
    connection.connect( app, new Object[0] );

    // subscribe finds the caller's connection through Red5's thread-local, so it is set for the
    // call and cleared right after.
    Red5.setConnectionLocal( connection );
    dataService.subscribe( "client-1" );
    Red5.setConnectionLocal( null );
    assertTrue( DataServiceClientRegistry.getClient( "client-1" ).getIsOnline() );

    // Closing the connection alone turns the client offline.
    connection.close();
    assertFalse( DataServiceClientRegistry.getClient( "client-1" ).getIsOnline() );
  }
}
