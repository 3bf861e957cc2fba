package welmeto.messaging.v3.amqp.rabbitmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * M5: Flex consumers and producers on destinations of a RabbitMQ broker on 127.0.0.1:5672
 * (guest/guest), as FlexMessagingServiceConfig builds them from messaging-config.xml.
 */
public class RabbitMQServiceHandlerTest
{
  private static final String QUEUE = "welmeto.test.orders";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final List<String> dsIds = new ArrayList<String>();
  private Connection connection;
  private Channel channel;

  @Before
  public void configure() throws Exception
  {
    ORBServerConfig.config( null );
    File flex = folder.getRoot();
    Files.copy( new File( "src/main/webapp/WEB-INF/flex/services-config.xml" ).toPath(), new File( flex, "services-config.xml" ).toPath() );
    Files.copy( new File( "src/test/resources/welmeto/messaging/v3/amqp/rabbitmq/messaging-config.xml" ).toPath(), new File( flex, "messaging-config.xml" ).toPath() );
    new FlexMessagingServiceConfig().configure( flex.getPath() );

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost( "127.0.0.1" );
    connection = factory.newConnection();
    channel = connection.createChannel();
    channel.queuePurge( QUEUE );
  }

  @After
  public void disconnect() throws Exception
  {
    for( String dsId : dsIds )
      command( CommandMessage.DISCONNECT_OPERATION, dsId, null, null ).execute( null );

    connection.close();
  }

  private static CommandMessage command( int operation, String dsId, String clientId, String destination, String... headers )
  {
    CommandMessage command = new CommandMessage();
    command.operation = operation;
    command.clientId = clientId;
    command.destination = destination;
    command.headers = new Hashtable();
    command.headers.put( "DSId", dsId );
    command.headers.put( "DSEndpoint", "my-stream-polling-amf" );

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
          payloads.add( ( (AsyncMessage) message ).body.defaultAdapt() );
    }

    return payloads;
  }

  @Test
  public void exchangeAndQueueCarryMessagesBetweenFlexClients()
  {
    String all = subscribe( "all", "rabbit-exchange" );
    String news = subscribe( "news", "rabbit-exchange", "DSSubtopic", "news" );

    assertFalse( publish( "rabbit-exchange", "hello" ).isError() );
    assertFalse( publish( "rabbit-exchange", "headline", "DSSubtopic", "news" ).isError() );

    assertEquals( Arrays.<Object>asList( "hello", "headline" ), poll( all, "all", 2 ) );
    assertEquals( Arrays.<Object>asList( "headline" ), poll( news, "news", 1 ) );

    assertFalse( publish( "rabbit-queue", "order 1" ).isError() );
    String orders = subscribe( "orders", "rabbit-queue" );
    assertEquals( Arrays.<Object>asList( "order 1" ), poll( orders, "orders", 1 ) );
  }

  @Test
  public void queueServesOneSubscriberAndGetsBackWhatWasNotPolled() throws Exception
  {
    String first = subscribe( "first", "rabbit-queue" );
    assertTrue( command( CommandMessage.SUBSCRIBE_OPERATION, "second", "second", "rabbit-queue" ).execute( null ).isError() );

    publish( "rabbit-queue", "kept" );

    for( int i = 0; i < 500 && channel.queueDeclarePassive( QUEUE ).getMessageCount() > 0; i++ )
      Thread.sleep( 10 );

    command( CommandMessage.UNSUBSCRIBE_OPERATION, first, "first", "rabbit-queue" ).execute( null );
    String third = subscribe( "third", "rabbit-queue" );
    assertEquals( Collections.<Object>singletonList( "kept" ), poll( third, "third", 1 ) );

    command( CommandMessage.UNSUBSCRIBE_OPERATION, third, "third", "rabbit-queue" ).execute( null );
    String fourth = subscribe( "fourth", "rabbit-queue" );
    publish( "rabbit-queue", "next" );
    assertEquals( Collections.<Object>singletonList( "next" ), poll( fourth, "fourth", 1 ) );
  }

  @Test
  public void messagesOfOtherAmqpClientsKeepTheirBytes() throws Exception
  {
    String news = subscribe( "news", "rabbit-exchange", "DSSubtopic", "news" );
    Hashtable<String, Object> headers = new Hashtable<String, Object>();
    headers.put( "DSSubtopic", "news" );
    AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType( "text/plain" ).headers( headers ).build();
    channel.basicPublish( "welmeto.test.chat", "chat", properties, "plain".getBytes( "UTF-8" ) );

    assertArrayEquals( "plain".getBytes( "UTF-8" ), (byte[]) poll( news, "news", 1 ).get( 0 ) );
  }

  @Test
  public void destinationWithoutExchangeOrQueueIsNotRegistered()
  {
    assertTrue( publish( "rabbit-nowhere", "lost" ).isError() );
  }
}
