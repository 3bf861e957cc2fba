package welmeto.cluster.sharedobject;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.red5.server.Client;
import org.red5.server.Scope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectScope;

import com.hazelcast.config.Config;
import com.hazelcast.config.Interfaces;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;

import welmeto.cluster.Cluster;

/**
 * A cluster shared object on one node: its changes travel through Hazelcast to its subscribers.
 */
public class ClusterSharedObjectTest
{
  @After
  public void stopHazelcast() throws Exception
  {
    Hazelcast.shutdownAll();
    hazelcastStarted().set( null, false );
  }

  /**
   * A client of the application, subscribed to its shared object "lobby".
   */
  private static RTMPConnection subscribe( ClusterSharedObjectService service, Scope application ) throws Exception
  {
    RTMPConnection client = new RTMPConnection( new Client(), "localhost", "127.0.0.2", 50002 );
    client.connect( application, new Object[0] );
    service.createSharedObject( application, "lobby", false );
    ( (SharedObjectScope) service.getSharedObject( application, "lobby" ) ).addEventListener( client );
    return client;
  }

  @Test( timeout = 60000 )
  public void updateReachesSubscribersThroughTheClusterAndStaysInItsApplication() throws Exception
  {
    startHazelcastOnLoopback();
    Scope global = new Scope( null, "default" );
    Scope chat = new Scope( global, "chat" );
    Scope game = new Scope( global, "game" );
    ClusterSharedObjectService service = new ClusterSharedObjectService();
    RTMPConnection client = subscribe( service, chat );
    RTMPConnection player = subscribe( service, game );
    SharedObjectScope lobby = (SharedObjectScope) service.getSharedObject( chat, "lobby" );

    // no other node answers the objects' start requests: they start alone after 20 s
    for( RTMPConnection connection : new RTMPConnection[]{ client, player } )
      assertEquals( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, connection.written.poll( 40, TimeUnit.SECONDS ).getEvents().peek().getType() );

    lobby.setAttribute( "topic", "news" );
    ISharedObjectEvent update = client.written.poll( 10, TimeUnit.SECONDS ).getEvents().peek();
    assertEquals( ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, update.getType() );
    assertEquals( "topic", update.getKey() );
    assertEquals( "news", update.getValue() );

    // the object of the same name in the other application keeps its own data and version
    ( (SharedObjectScope) service.getSharedObject( game, "lobby" ) ).setAttribute( "topic", "chess" );
    assertEquals( "chess", player.written.poll( 10, TimeUnit.SECONDS ).getEvents().peek().getValue() );
    assertEquals( "news", lobby.getData().get( "topic" ) );
    assertEquals( 1, lobby.getVersion() );

    // a second client leaves; the first still gets the changes that come through the cluster
    RTMPConnection visitor = new RTMPConnection( new Client(), "localhost", "127.0.0.3", 50003 );
    visitor.connect( chat, new Object[0] );
    lobby.addEventListener( visitor );
    lobby.removeEventListener( visitor );
    client.written.clear();
    lobby.setAttribute( "topic", "sport" );
    assertEquals( "sport", client.written.poll( 10, TimeUnit.SECONDS ).getEvents().peek().getValue() );
  }

  /**
   * Hazelcast as Cluster.startHazelcast sets it up, but bound to 127.0.0.1: Cluster itself never
   * picks a loopback address, so the test starts it and marks it started as Cluster does.
   */
  private static void startHazelcastOnLoopback() throws Exception
  {
    Config cfg = new Config();
    cfg.setPortAutoIncrement( false );
    cfg.getGroupConfig().setName( "k3" );
    cfg.setProperty( "hazelcast.socket.bind.any", "false" );
    NetworkConfig network = cfg.getNetworkConfig();
    Interfaces interfaces = new Interfaces();
    interfaces.setEnabled( true );
    interfaces.addInterface( "127.0.0.1" );
    network.setInterfaces( interfaces );
    network.getJoin().getMulticastConfig().setEnabled( false );
    network.getJoin().getTcpIpConfig().addMember( "127.0.0.1" );
    network.getJoin().getTcpIpConfig().setEnabled( true );
    System.setProperty( "hazelcast.logging.class", "welmeto.cluster.logging.WelmetoClusterLoggingFactory" );
    Hazelcast.init( cfg );
    hazelcastStarted().set( null, true );
  }

  private static Field hazelcastStarted() throws Exception
  {
    Field started = Cluster.class.getDeclaredField( "isHazelcastStarted" );
    started.setAccessible( true );
    return started;
  }
}
