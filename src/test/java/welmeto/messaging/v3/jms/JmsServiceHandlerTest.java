/*
 * Starts an ActiveMQ broker once for the class through SpringApp.startBroker. The test
 * messaging-config.xml is written into a class-wide temporary folder and the JMS destinations are
 * built from it; the broker stops after the last test. Each test gets a new FlexClient, and the
 * clients it pinged are disconnected after it. Topic subscriptions wait until the subscriber has a
 * topicSubscriber property before anything is published, so no message goes out before the broker
 * has the consumer.
 */
package welmeto.messaging.v3.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.SpringApp;
import welmeto.messaging.v3.FlexClient;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.v3types.CommandMessage;

/**
 * Flex consumers and producers on a JMS topic and queue found through JNDI, on an ActiveMQ
 * broker the test starts, as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class JmsServiceHandlerTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static BrokerService broker;
  /**
   * JUnit makes a new instance for each test, so the DSIds collected by ping start empty every
   * time.
   */
  private final FlexClient client = new FlexClient( "my-polling-amf", null );

  @BeforeClass
  public static void configure() throws Exception
  {
    broker = SpringApp.startBroker( "welmeto-jms" );
    FlexClient.configure( folder.getRoot(), "src/test/resources/welmeto/messaging/v3/jms/messaging-config.xml" );
  }

  @AfterClass
  public static void stopBroker() throws Exception
  {
    broker.stop();
  }

  @After
  public void disconnect()
  {
    client.disconnect();
  }

  /**
   * Subscribes to the topic and waits until the broker has the subscriber's consumer; the DSId.
   */
  private String subscribeToTopic( String clientId, Object... headers ) throws InterruptedException
  {
    String dsId = client.subscribe( clientId, "jms-topic", headers );

    // Up to 500 tries 10 ms apart, about 5 s. If the property never appears the loop simply ends
    // and the test goes on.
    for( int i = 0; i < 500 && SubscriptionsManager.getInstance().getSubscriber( dsId ).getProperty( "topicSubscriber" ) == null; i++ )
      Thread.sleep( 10 );

    return dsId;
  }

  @Test
  public void topicAndQueueCarryMessagesBetweenFlexClients() throws Exception
  {
    String all = subscribeToTopic( "all" );
    // The selector reads the priority header: "hello" (priority 1) reaches only "all", while
    // "alarm" (priority 5) reaches both subscribers.
    String urgent = subscribeToTopic( "urgent", "DSSelector", "priority > 3" );

    assertFalse( client.publish( "jms-topic", "hello", "priority", 1.0 ).isError() );
    assertFalse( client.publish( "jms-topic", "alarm", "priority", 5.0 ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "alarm" ), client.poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "alarm" ), client.poll( urgent, "urgent", 1 ) );

    // Published with no subscriber yet: the queue keeps the message until "orders" subscribes.
    assertFalse( client.publish( "jms-queue", "order 1" ).isError() );
    String orders = client.subscribe( "orders", "jms-queue" );
    assertEquals( Arrays.<Object>asList( "order 1" ), client.poll( orders, "orders", 1 ) );
  }

  @Test
  public void queueServesOneSubscriberAtATime()
  {
    String first = client.subscribe( "first", "jms-queue" );
    // A second subscriber with its own fresh DSId is refused, and the destination keeps a count of
    // 1.
    assertTrue( client.command( CommandMessage.SUBSCRIBE_OPERATION, client.ping(), "second", "jms-queue" ).execute( null ).isError() );
    assertEquals( 1, SubscriptionsManager.getInstance().getSubscriberCount( "jms-queue" ) );

    // "kept" arrives while "first" holds the queue but is never polled, and after the unsubscribe
    // "third" receives it.
    client.publish( "jms-queue", "kept" );
    client.unsubscribe( first, "first", "jms-queue" );
    String third = client.subscribe( "third", "jms-queue" );
    assertEquals( Arrays.<Object>asList( "kept" ), client.poll( third, "third", 1 ) );
  }
}
