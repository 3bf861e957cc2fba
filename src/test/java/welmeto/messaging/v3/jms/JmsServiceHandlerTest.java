package welmeto.messaging.v3.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * M2: Flex consumers and producers on a JMS topic and queue found through JNDI, on an ActiveMQ
 * broker the test starts, as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class JmsServiceHandlerTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static BrokerService broker;
  private final List<String> dsIds = new ArrayList<String>();

  @BeforeClass
  public static void configure() throws Exception
  {
    broker = new BrokerService();
    broker.setBrokerName( "welmeto-jms" );
    broker.setPersistent( false );
    broker.setUseJmx( false );
    broker.start();
    broker.waitUntilStarted();

    ORBServerConfig.config( null );
    File flex = folder.getRoot();
    Files.copy( new File( "src/main/webapp/WEB-INF/flex/services-config.xml" ).toPath(), new File( flex, "services-config.xml" ).toPath() );
    Files.copy( new File( "src/test/resources/welmeto/messaging/v3/jms/messaging-config.xml" ).toPath(), new File( flex, "messaging-config.xml" ).toPath() );
    new FlexMessagingServiceConfig().configure( flex.getPath() );
  }

  @AfterClass
  public static void stopBroker() throws Exception
  {
    broker.stop();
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

  /**
   * A new client (DSId) subscribes a consumer; the DSId, or null when the subscribe is refused.
   */
  private String subscribe( String clientId, String destination, String... headers )
  {
    String dsId = (String) command( CommandMessage.CLIENT_PING_OPERATION, "nil", null, null ).execute( null ).headers.get( "DSId" );
    dsIds.add( dsId );
    return command( CommandMessage.SUBSCRIBE_OPERATION, dsId, clientId, destination, headers ).execute( null ).isError() ? null : dsId;
  }

  /**
   * Subscribes to the topic and waits until the broker has the subscriber's consumer; the DSId.
   */
  private String subscribeToTopic( String clientId, String... headers ) throws InterruptedException
  {
    String dsId = subscribe( clientId, "jms-topic", headers );

    for( int i = 0; i < 500 && SubscriptionsManager.getInstance().getSubscriber( dsId ).getProperty( "topicSubscriber" ) == null; i++ )
      Thread.sleep( 10 );

    return dsId;
  }

  private static V3Message publish( String destination, String payload, Object... headers )
  {
    AsyncMessage message = new AsyncMessage( new Object[] { payload } );
    message.destination = destination;
    message.headers = new Hashtable();

    for( int i = 0; i < headers.length; i += 2 )
      message.headers.put( headers[ i ], headers[ i + 1 ] );

    return message.execute( null );
  }

  /**
   * Polls until the broker has delivered count messages (or ten seconds passed); their payloads.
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
        {
          assertEquals( clientId, ( (AsyncMessage) message ).clientId );
          payloads.add( ( (AsyncMessage) message ).body.defaultAdapt() );
        }
    }

    return payloads;
  }

  @Test
  public void topicAndQueueCarryMessagesBetweenFlexClients() throws Exception
  {
    String all = subscribeToTopic( "all" );
    String urgent = subscribeToTopic( "urgent", "DSSelector", "priority > 3" );

    assertFalse( publish( "jms-topic", "hello", "priority", 1.0 ).isError() );
    assertFalse( publish( "jms-topic", "alarm", "priority", 5.0 ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "alarm" ), poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "alarm" ), poll( urgent, "urgent", 1 ) );

    assertFalse( publish( "jms-queue", "order 1" ).isError() );
    String orders = subscribe( "orders", "jms-queue" );
    assertEquals( Arrays.<Object>asList( "order 1" ), poll( orders, "orders", 1 ) );
  }

  @Test
  public void queueServesOneSubscriberAtATime()
  {
    String first = subscribe( "first", "jms-queue" );
    assertNull( subscribe( "second", "jms-queue" ) );
    assertEquals( 1, SubscriptionsManager.getInstance().getSubscriberCount( "jms-queue" ) );

    publish( "jms-queue", "kept" );
    command( CommandMessage.UNSUBSCRIBE_OPERATION, first, "first", "jms-queue" ).execute( null );
    String third = subscribe( "third", "jms-queue" );
    assertEquals( Arrays.<Object>asList( "kept" ), poll( third, "third", 1 ) );
  }
}
