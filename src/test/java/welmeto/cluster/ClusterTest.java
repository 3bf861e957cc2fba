/*
 * Starts two separate JVMs, each running the web application on port 8080 inside its own network
 * namespace, with the cluster section enabled for both node addresses and cluster logging switched
 * on. The test JVM reaches the nodes through plain WelmetoClient calls and FlexClient publish and
 * poll. Order matters: node 1 must report Hazelcast started and gain a destination and a consumer
 * before node 2 starts, so the tests can check that node 2 took over state made earlier. A file
 * lock makes runs on one machine take turns, and setup is skipped through Assume when the
 * namespace script fails.
 */
package welmeto.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.TestWebApp;
import welmeto.TestWebApp.Answer;
import welmeto.activation.ActivationMonitor;
import welmeto.client.WelmetoClient;
import welmeto.messaging.v3.FlexClient;
import welmeto.util.AmazonUtil;

/**
 * Two nodes of the web application, each in a network namespace of its own (netns-two-nodes.sh:
 * wn1 = 10.77.0.1, wn2 = 10.77.0.2, the host 10.77.0.254), node 2 started once node 1 is online;
 * the host calls them as clients do. Needs root and ip netns: skipped without them.
 */
public class ClusterTest
{
  /**
   * Index 0 is node 1 and index 1 is node 2; nodes, webapps and logs use the same index.
   */
  private static final String[] ADDRESSES = { "10.77.0.1", "10.77.0.2" };
  /**
   * Handler class given to every destination the tests create; the tests expect its messages and
   * subscriptions on both nodes.
   */
  private static final String HANDLER = "welmeto.messaging.v3.cluster.ClusterMessagingServiceHandler";
  private static final String DESTINATIONS = "welmeto.management.messaging.DestinationFactory";
  private static final Process[] nodes = new Process[ 2 ];
  private static final TestWebApp[] webapps = new TestWebApp[ 2 ];
  private static final File[] logs = new File[ 2 ];
  private static String netns;
  /**
   * Held from setup to teardown; closing its channel releases the lock.
   */
  private static FileLock turn;
  /**
   * Consumer id subscribed on node 1 before node 2 started, later polled on node 2.
   */
  private static String earlyConsumer;

  /**
   * A service with one state for the whole cluster.
   */
  @ActivationMonitor( activationMode = "clusterSingleton" )
  public static class Counter implements Serializable
  {
    /**
     * With clusterSingleton activation both nodes share this count, so calls that alternate
     * between nodes read 1, 2, 3.
     */
    private int count;

    public int next()
    {
      return ++count;
    }
  }

  /**
   * Runs one node: the web application in args[ 0 ] on port 8080 of the node's namespace.
   */
  public static void main( String[] args ) throws Exception
  {
    // Entry point of each node process; join keeps the JVM serving until the process is destroyed.
    TestWebApp.serve( new File( args[ 0 ] ), 8080 ).getServer().join();
  }

  private static boolean run( String... command ) throws Exception
  {
    // Output goes to this JVM's console; the result is true only for exit code 0.
    return new ProcessBuilder( command ).inheritIO().start().waitFor() == 0;
  }

  @BeforeClass
  public static void startNodes() throws Exception
  {
    // the namespaces have fixed names: runs on one machine take turns
    turn = FileChannel.open( new File( System.getProperty( "java.io.tmpdir" ), "netns-two-nodes.lock" ).toPath(),
                             StandardOpenOption.CREATE, StandardOpenOption.WRITE ).lock();
    netns = new File( ClusterTest.class.getResource( "netns-two-nodes.sh" ).toURI() ).getPath();
    // Tearing down first clears namespaces left by an interrupted run; its result is ignored.
    run( "sh", netns, "down" );
    // If up fails, the class is skipped rather than failed, and teardown still runs the down step.
    Assume.assumeTrue( "skipped: the two network namespaces need root and ip netns", run( "sh", netns, "up" ) );

    start( 0 );
    awaitCluster( 0 );
    // Destination and consumer are made on node 1 alone, so the first test can show that node 2
    // received them.
    call( 0, DESTINATIONS, "createMessagingDestination", "early", HANDLER );
    earlyConsumer = flex( 0 ).subscribe( "consumer", "early" );
    start( 1 );
    awaitCluster( 1 );
  }

  @AfterClass
  public static void stopNodes() throws Exception
  {
    // Only started nodes are stopped; destroy followed by waitFor ends the process before its
    // folder is deleted.
    for( int node = 0; node < 2; node++ )
      if( nodes[ node ] != null )
      {
        nodes[ node ].destroy();
        nodes[ node ].waitFor();
        webapps[ node ].stop();
      }

    if( netns != null )
      run( "sh", netns, "down" );

    if( turn != null )
      turn.channel().close();
  }

  private static void start( int node ) throws Exception
  {
    // Two replace pairs on the shipped config: the disabled cluster element becomes an enabled one
    // named check that lists both addresses, and cluster logging is switched on. TestWebApp throws
    // if either original text is missing.
    webapps[ node ] = new TestWebApp( "<cluster enabled=\"no\" name=\"welmeto\" port=\"8080\"/>",
                                      "<cluster enabled=\"yes\" name=\"check\" port=\"8080\"><nodeAddress>" + ADDRESSES[ 0 ]
                                      + "</nodeAddress><nodeAddress>" + ADDRESSES[ 1 ] + "</nodeAddress></cluster>",
                                      "<log enable=\"no\">CLUSTER</log>", "<log enable=\"yes\">CLUSTER</log>" );
    logs[ node ] = new File( "target/cluster-node" + ( node + 1 ) + ".log" );
    // ip netns exec wn1 or wn2 runs the same java and classpath with this class's main, passing
    // the metadata URL this JVM uses and the node's folder; all output goes to the node's log
    // file.
    nodes[ node ] = new ProcessBuilder( "ip", "netns", "exec", "wn" + ( node + 1 ), System.getProperty( "java.home" ) + "/bin/java",
                                        "-D" + AmazonUtil.METADATA_URL_PROPERTY + "=" + AmazonUtil.getMetadataURL(),
                                        "-cp", System.getProperty( "java.class.path" ), ClusterTest.class.getName(), webapps[ node ].folder.getPath() )
      .redirectErrorStream( true ).redirectOutput( logs[ node ] ).start();
  }

  /**
   * Waits until the node has gone online and started Hazelcast; until then its requests wait.
   */
  private static void awaitCluster( int node ) throws Exception
  {
    // Polls every half second for up to a minute; a refused connection counts as not ready yet.
    long deadline = System.currentTimeMillis() + 60000;

    while( true )
    {
      try
      {
        // Boolean.TRUE.equals also treats the null result of a fault as not ready.
        if( Boolean.TRUE.equals( call( node, Cluster.class.getName(), "isHazelcastStarted" ) ) )
          return;
      }
      catch( IOException notListening )
      {
      }

      assertTrue( "node " + ( node + 1 ) + " did not start, see " + logs[ node ], System.currentTimeMillis() < deadline );
      Thread.sleep( 500 );
    }
  }

  private static WelmetoClient client( int node )
  {
    return new WelmetoClient( "http://" + ADDRESSES[ node ] + ":8080/welmeto/welmeto.wo", 40000 );
  }

  /**
   * What the node answered: the result, or null for a fault.
   */
  private static Object call( int node, String className, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    client( node ).invoke( className, method, args, answer );
    // A fault leaves result null, which then fails the callers' comparisons.
    return answer.result;
  }

  private static FlexClient flex( int node )
  {
    // A new FlexClient on the my-polling-amf channel for each use; consumers are addressed by the
    // id that subscribe returned.
    return new FlexClient( "my-polling-amf", client( node ) );
  }

  private static void publish( int node, String destination, String text ) throws Exception
  {
    assertFalse( flex( node ).publish( destination, text ).isError() );
  }

  /**
   * The texts a poll of the consumer on the node returns.
   */
  private static List<Object> poll( int node, String dsId ) throws Exception
  {
    return flex( node ).poll( dsId, "consumer" );
  }

  @Test
  public void nodesRegisterWithEachOtherAndTakeOverTheState() throws Exception
  {
    // Each node lists both addresses as clustered nodes, in any order, hence the sets.
    for( int node = 0; node < 2; node++ )
      assertEquals( new HashSet<Object>( Arrays.asList( ADDRESSES ) ),
                    new HashSet<Object>( Arrays.asList( (Object[]) call( node, "welmeto.management.cluster.ClusterManagement", "getClusteredNodes" ) ) ) );

    // the destination and the consumer made on node 1 before node 2 started are on node 2 too
    publish( 1, "early", "after start" );
    // The consumer was subscribed on node 1, yet node 2 delivers the message published on it.
    assertEquals( Arrays.<Object>asList( "after start" ), poll( 1, earlyConsumer ) );
  }

  @Test
  public void clusteredDestinationAndItsMessagesReachTheOtherNode() throws Exception
  {
    // The factory answers with the new destination's name.
    assertEquals( "k2", call( 0, DESTINATIONS, "createMessagingDestination", "k2", HANDLER ) );
    String consumer = flex( 1 ).subscribe( "consumer", "k2" );
    publish( 0, "k2", "hello" );

    // the subscription made on node 2 is on node 1 too, and so is leaving it
    for( int node = 0; node < 2; node++ )
      assertEquals( Arrays.<Object>asList( "hello" ), poll( node, consumer ) );

    // After the unsubscribe on node 2, a later publish reaches neither node's poll.
    flex( 1 ).unsubscribe( consumer, "consumer", "k2" );
    publish( 0, "k2", "late" );

    for( int node = 0; node < 2; node++ )
      assertEquals( 0, poll( node, consumer ).size() );
  }

  @Test
  public void clusterSingletonKeepsOneStateOnBothNodes() throws Exception
  {
    String counter = Counter.class.getName();
    // Calls alternate between nodes, and the count rising 1, 2, 3 shows a single shared state.
    assertEquals( 1, ( (Number) call( 0, counter, "next" ) ).intValue() );
    assertEquals( 2, ( (Number) call( 1, counter, "next" ) ).intValue() );
    assertEquals( 3, ( (Number) call( 0, counter, "next" ) ).intValue() );
  }

  @Test
  public void hazelcastLogsThroughTheClusterCategory() throws Exception
  {
    for( int node = 0; node < 2; node++ )
    {
      String log = new String( Files.readAllBytes( logs[ node ].toPath() ), "UTF-8" );
      // Hazelcast's own lines carry the CLUSTER category, the node's address with its port and the
      // cluster name check; Members [2] shows both nodes joined.
      assertTrue( log, log.contains( "[CLUSTER] [" + ADDRESSES[ node ] + "]:5701 [check]" ) );
      assertTrue( log, log.contains( "Members [2]" ) );
    }
  }
}
