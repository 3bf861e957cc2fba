package welmeto.messaging.v3.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeromq.ZMQ;

import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.util.io.Serializer;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * M4: Flex consumers and producers on ZeroMQ destinations (pub/sub and pipeline) bound to loopback
 * ports, as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class ZMQServiceHandlerTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static int queuePeerPort;
  private final List<String> dsIds = new ArrayList<String>();

  private static int freePort() throws Exception
  {
    ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
    socket.close();
    return socket.getLocalPort();
  }

  @BeforeClass
  public static void configure() throws Exception
  {
    ORBServerConfig.config( null );
    File flex = folder.getRoot();
    Files.copy( new File( "src/main/webapp/WEB-INF/flex/services-config.xml" ).toPath(), new File( flex, "services-config.xml" ).toPath() );
    queuePeerPort = freePort();
    String config = new String( Files.readAllBytes( new File( "src/test/resources/welmeto/messaging/v3/zmq/messaging-config.xml" ).toPath() ), "UTF-8" )
      .replace( "{topic-port}", "" + freePort() ).replace( "{topic-peer-port}", "" + freePort() )
      .replace( "{queue-port}", "" + freePort() ).replace( "{queue-peer-port}", "" + queuePeerPort );
    Files.write( new File( flex, "messaging-config.xml" ).toPath(), config.getBytes( "UTF-8" ) );
    new FlexMessagingServiceConfig().configure( flex.getPath() );
  }

  @After
  public void disconnect()
  {
    for( String dsId : dsIds )
      command( CommandMessage.DISCONNECT_OPERATION, dsId, null, null ).execute( null );
  }

  private static CommandMessage command( int operation, String dsId, String clientId, String destination, String... headers )
  {
    CommandMessage command = new CommandMessage();
    command.operation = operation;
    command.clientId = clientId;
    command.destination = destination;
    command.headers = new Hashtable();
    command.headers.put( "DSId", dsId );
    command.headers.put( "DSEndpoint", "my-polling-amf" );

    for( int i = 0; i < headers.length; i += 2 )
      command.headers.put( headers[ i ], headers[ i + 1 ] );

    return command;
  }

  private String subscribe( String clientId, String destination, String... headers )
  {
    String dsId = (String) command( CommandMessage.CLIENT_PING_OPERATION, "nil", null, null ).execute( null ).headers.get( "DSId" );
    dsIds.add( dsId );
    assertFalse( command( CommandMessage.SUBSCRIBE_OPERATION, dsId, clientId, destination, headers ).execute( null ).isError() );
    return dsId;
  }

  private static V3Message publish( String destination, String payload, String... headers )
  {
    AsyncMessage message = new AsyncMessage( new Object[] { payload } );
    message.destination = destination;
    message.headers = new Hashtable();

    for( int i = 0; i < headers.length; i += 2 )
      message.headers.put( headers[ i ], headers[ i + 1 ] );

    return message.execute( null );
  }

  /**
   * Polls until count messages came (or ten seconds passed); their payloads but "probe".
   */
  private static List<Object> poll( String dsId, String clientId, int count )
  {
    List<Object> payloads = new ArrayList<Object>();
    long deadline = System.currentTimeMillis() + 10000;

    while( payloads.size() < count && System.currentTimeMillis() < deadline )
    {
      V3Message reply = command( CommandMessage.POLL_OPERATION, dsId, clientId, null ).execute( null );

      if( reply instanceof CommandMessage )
        for( Object message : (Object[]) reply.body.defaultAdapt() )
          if( !"probe".equals( ( (AsyncMessage) message ).body.defaultAdapt() ) )
            payloads.add( ( (AsyncMessage) message ).body.defaultAdapt() );
    }

    return payloads;
  }

  /**
   * A subscriber's socket gets what is sent only once it is connected: publishes probes until one
   * reaches the subscriber.
   */
  private static void awaitConnected( String destination, String dsId, String clientId ) throws InterruptedException
  {
    for( int i = 0; i < 100; i++ )
    {
      publish( destination, "probe" );
      Thread.sleep( 20 );
      V3Message reply = command( CommandMessage.POLL_OPERATION, dsId, clientId, null ).execute( null );

      if( reply instanceof CommandMessage )
        return;
    }
  }

  @Test
  public void pubSubAndPipelineCarryMessagesBetweenFlexClients() throws Exception
  {
    String all = subscribe( "all", "zmq-topic" );
    String news = subscribe( "news", "zmq-topic", "DSSubtopic", "news" );
    awaitConnected( "zmq-topic", all, "all" );

    assertFalse( publish( "zmq-topic", "hello" ).isError() );
    assertFalse( publish( "zmq-topic", "headline", "DSSubtopic", "news" ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "headline" ), poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "headline" ), poll( news, "news", 1 ) );

    String worker = subscribe( "worker", "zmq-queue" );
    assertFalse( publish( "zmq-queue", "job 1" ).isError() );
    assertFalse( publish( "zmq-queue", "job 2" ).isError() );
    assertEquals( Arrays.<Object>asList( "job 1", "job 2" ), poll( worker, "worker", 2 ) );
  }

  @Test
  public void pipelineTakesPeersMessagesAndServesTheNextSubscriber() throws Exception
  {
    ZMQ.Context context = ZMQ.context( 1 );
    ZMQ.Socket peer = context.socket( ZMQ.PUSH );
    peer.bind( "tcp://127.0.0.1:" + queuePeerPort );

    try
    {
      String first = subscribe( "first", "zmq-queue" );
      new DefaultMessageFactory().createMessage( new Serializer(), new Hashtable(), "from peer" ).send( peer );
      assertEquals( Arrays.<Object>asList( "from peer" ), poll( first, "first", 1 ) );

      command( CommandMessage.UNSUBSCRIBE_OPERATION, first, "first", "zmq-queue" ).execute( null );
      String second = subscribe( "second", "zmq-queue" );
      awaitConnected( "zmq-queue", second, "second" );

      for( int i = 0; i < 4; i++ )
        publish( "zmq-queue", "job " + i );

      assertEquals( Arrays.<Object>asList( "job 0", "job 1", "job 2", "job 3" ), poll( second, "second", 4 ) );
    }
    finally
    {
      peer.close();
      context.term();
    }
  }
}
