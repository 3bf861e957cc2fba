/*
 * Tests the ZeroMQ destinations, built once for the class from the test messaging-config.xml after
 * its port placeholders are replaced with free loopback ports. The pipeline's peer port is kept,
 * so a test can bind a PUSH socket there and feed the destination as an outside peer. A ZeroMQ
 * subscriber only receives what is sent after it is connected, so the tests call awaitConnected
 * before relying on delivery. The probes that awaitConnected sends are left out of counting polls.
 */
package welmeto.messaging.v3.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeromq.ZMQ;

import welmeto.TestWebApp;
import welmeto.messaging.v3.FlexClient;
import welmeto.util.io.Serializer;

/**
 * Flex consumers and producers on ZeroMQ destinations (pub/sub and pipeline) bound to loopback
 * ports, as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class ZMQServiceHandlerTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static int queuePeerPort;
  private final FlexClient client = new FlexClient( "my-polling-amf", null );

  @BeforeClass
  public static void configure() throws Exception
  {
    // Kept in a field so the peer test can bind this port. The other three ports only go into the
    // configuration.
    queuePeerPort = TestWebApp.freePort();
    // Each placeholder is replaced by the text after it. Every port comes from its own freePort
    // call.
    FlexClient.configure( folder.getRoot(), "src/test/resources/welmeto/messaging/v3/zmq/messaging-config.xml",
                          "{topic-port}", "" + TestWebApp.freePort(), "{topic-peer-port}", "" + TestWebApp.freePort(),
                          "{queue-port}", "" + TestWebApp.freePort(), "{queue-peer-port}", "" + queuePeerPort );
  }

  @After
  public void disconnect()
  {
    client.disconnect();
  }

  @Test
  public void pubSubAndPipelineCarryMessagesBetweenFlexClients() throws Exception
  {
    String all = client.subscribe( "all", "zmq-topic" );
    String news = client.subscribe( "news", "zmq-topic", "DSSubtopic", "news" );
    // Waits until "all" receives a probe, so the publishes below are not sent before its socket is
    // connected.
    client.awaitConnected( "zmq-topic", all, "all" );

    assertFalse( client.publish( "zmq-topic", "hello" ).isError() );
    assertFalse( client.publish( "zmq-topic", "headline", "DSSubtopic", "news" ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "headline" ), client.poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "headline" ), client.poll( news, "news", 1 ) );

    // The pipeline hands both jobs to the one subscriber, in the order they were published.
    String worker = client.subscribe( "worker", "zmq-queue" );
    assertFalse( client.publish( "zmq-queue", "job 1" ).isError() );
    assertFalse( client.publish( "zmq-queue", "job 2" ).isError() );
    assertEquals( Arrays.<Object>asList( "job 1", "job 2" ), client.poll( worker, "worker", 2 ) );
  }

  @Test
  public void pipelineTakesPeersMessagesAndServesTheNextSubscriber() throws Exception
  {
    ZMQ.Context context = ZMQ.context( 1 );
    ZMQ.Socket peer = context.socket( ZMQ.PUSH );
    // The test binds the peer port itself, so the destination's side of it reaches this socket.
    peer.bind( "tcp://127.0.0.1:" + queuePeerPort );

    try
    {
      String first = client.subscribe( "first", "zmq-queue" );
      // A message built by DefaultMessageFactory, with a new Serializer and empty headers, is
      // pushed from the peer and reaches the current subscriber.
      new DefaultMessageFactory().createMessage( new Serializer(), new Hashtable(), "from peer" ).send( peer );
      assertEquals( Arrays.<Object>asList( "from peer" ), client.poll( first, "first", 1 ) );

      client.unsubscribe( first, "first", "zmq-queue" );
      String second = client.subscribe( "second", "zmq-queue" );
      // After first leaves, the next subscriber must be connected before it receives the four
      // jobs, which arrive in order.
      client.awaitConnected( "zmq-queue", second, "second" );

      for( int i = 0; i < 4; i++ )
        client.publish( "zmq-queue", "job " + i );

      assertEquals( Arrays.<Object>asList( "job 0", "job 1", "job 2", "job 3" ), client.poll( second, "second", 4 ) );
    }
    finally
    {
      // Runs even when an assertion fails, so the socket closes and the context terminates,
      // freeing the port.
      peer.close();
      context.term();
    }
  }
}
