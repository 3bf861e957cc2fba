/*
 * Runs Flex subscribe, publish and poll against a RabbitMQ broker already listening on the
 * loopback address. Before each test the destinations are built from the test
 * messaging-config.xml, which is copied into a fresh temporary folder next to the shipped
 * services-config.xml. A direct AMQP connection is also opened per test: it purges the test queue
 * first and is used to inspect or publish raw messages. After each test every client the
 * FlexClient pinged is disconnected and that connection is closed.
 */
package welmeto.messaging.v3.amqp.rabbitmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import welmeto.messaging.v3.FlexClient;
import welmeto.v3types.CommandMessage;

/**
 * Flex consumers and producers on destinations of a RabbitMQ broker on 127.0.0.1:5672
 * (guest/guest), as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class RabbitMQServiceHandlerTest
{
  private static final String QUEUE = "welmeto.test.orders";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This endpoint becomes the DSEndpoint header of every command the client sends.
   */
  private final FlexClient client = new FlexClient( "my-stream-polling-amf", null );
  private Connection connection;
  private Channel channel;

  @Before
  public void configure() throws Exception
  {
    // The folder rule gives each test a new temporary folder, so the configuration is written and
    // read anew every time.
    FlexClient.configure( folder.getRoot(), "src/test/resources/welmeto/messaging/v3/amqp/rabbitmq/messaging-config.xml" );

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost( "127.0.0.1" );
    connection = factory.newConnection();
    channel = connection.createChannel();
    // Purging drops messages that earlier runs left in the queue, so polls see only what this test
    // publishes.
    channel.queuePurge( QUEUE );
  }

  @After
  public void disconnect() throws Exception
  {
    // Sends a disconnect for every DSId that ping returned, including those that subscribe made.
    client.disconnect();
    connection.close();
  }

  @Test
  public void exchangeAndQueueCarryMessagesBetweenFlexClients()
  {
    // "all" has no subtopic and receives both publishes. "news" receives only the one sent with
    // subtopic news. The counting poll retries for up to ten seconds because the broker delivers
    // asynchronously.
    String all = client.subscribe( "all", "rabbit-exchange" );
    String news = client.subscribe( "news", "rabbit-exchange", "DSSubtopic", "news" );

    assertFalse( client.publish( "rabbit-exchange", "hello" ).isError() );
    assertFalse( client.publish( "rabbit-exchange", "headline", "DSSubtopic", "news" ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "headline" ), client.poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "headline" ), client.poll( news, "news", 1 ) );

    // Published before anyone subscribes: the broker keeps the message, and the subscriber that
    // comes afterwards still receives it.
    assertFalse( client.publish( "rabbit-queue", "order 1" ).isError() );
    String orders = client.subscribe( "orders", "rabbit-queue" );
    assertEquals( Arrays.<Object>asList( "order 1" ), client.poll( orders, "orders", 1 ) );
  }

  @Test
  public void queueServesOneSubscriberAndGetsBackWhatWasNotPolled() throws Exception
  {
    String first = client.subscribe( "first", "rabbit-queue" );
    // A second subscribe to the queue is refused while "first" holds it. The DSId "second" here is
    // a literal, not one returned by ping.
    assertTrue( client.command( CommandMessage.SUBSCRIBE_OPERATION, "second", "second", "rabbit-queue" ).execute( null ).isError() );

    client.publish( "rabbit-queue", "kept" );

    // Waits up to about 5 s (500 tries, 10 ms apart) until the broker reports the queue empty,
    // meaning first's consumer has taken "kept" without it ever being polled.
    for( int i = 0; i < 500 && channel.queueDeclarePassive( QUEUE ).getMessageCount() > 0; i++ )
      Thread.sleep( 10 );

    // "kept" was never polled, so unsubscribing returns it to the queue and the next subscriber
    // receives it.
    client.unsubscribe( first, "first", "rabbit-queue" );
    String third = client.subscribe( "third", "rabbit-queue" );
    assertEquals( Collections.<Object>singletonList( "kept" ), client.poll( third, "third", 1 ) );

    client.unsubscribe( third, "third", "rabbit-queue" );
    // After third leaves, fourth gets a newly published message, so the queue serves each new
    // subscriber in turn.
    String fourth = client.subscribe( "fourth", "rabbit-queue" );
    client.publish( "rabbit-queue", "next" );
    assertEquals( Collections.<Object>singletonList( "next" ), client.poll( fourth, "fourth", 1 ) );
  }

  @Test
  public void messagesOfOtherAmqpClientsKeepTheirBytes() throws Exception
  {
    String news = client.subscribe( "news", "rabbit-exchange", "DSSubtopic", "news" );
    Hashtable<String, Object> headers = new Hashtable<String, Object>();
    headers.put( "DSSubtopic", "news" );
    // Published straight to the exchange, outside Flex, as text/plain with a DSSubtopic header.
    // The subscriber gets the body as the raw byte array, not as a string.
    AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType( "text/plain" ).headers( headers ).build();
    channel.basicPublish( "welmeto.test.chat", "chat", properties, "plain".getBytes( "UTF-8" ) );

    assertArrayEquals( "plain".getBytes( "UTF-8" ), (byte[]) client.poll( news, "news", 1 ).get( 0 ) );
  }

  @Test
  public void destinationWithoutExchangeOrQueueIsNotRegistered()
  {
    // A publish to rabbit-nowhere must answer an error message, because the destination is
    // expected to be left unregistered.
    assertTrue( client.publish( "rabbit-nowhere", "lost" ).isError() );
  }
}
