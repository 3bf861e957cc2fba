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
import org.red5.server.so.SharedObjectMessage;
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

  @Test( timeout = 60000 )
  public void updateReachesSubscriberThroughTheCluster() throws Exception
  {
    startHazelcastOnLoopback();
    Scope chat = new Scope( new Scope( null, "default" ), "chat" );
    RTMPConnection client = new RTMPConnection( new Client(), "localhost", "127.0.0.2", 50002 );
    client.connect( chat, new Object[0] );

    ClusterSharedObjectService service = new ClusterSharedObjectService();
    service.createSharedObject( chat, "lobby", false );
    SharedObjectScope lobby = (SharedObjectScope) service.getSharedObject( chat, "lobby" );
    lobby.addEventListener( client );

    // no other node answers the object's start request: it starts alone after 20 s
    SharedObjectMessage initial = client.written.poll( 40, TimeUnit.SECONDS );
    assertEquals( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, initial.getEvents().peek().getType() );

    lobby.setAttribute( "topic", "news" );
    ISharedObjectEvent update = client.written.poll( 10, TimeUnit.SECONDS ).getEvents().peek();
    assertEquals( ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, update.getType() );
    assertEquals( "topic", update.getKey() );
    assertEquals( "news", update.getValue() );
    assertEquals( 1, lobby.getVersion() );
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
