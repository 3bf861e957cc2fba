package welmeto.messaging.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;


import org.junit.Before;
import org.junit.Test;

import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.messaging.DestinationMessageCountWatcher;
import welmeto.util.io.Serializer;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * M1 as a Flex client drives it: ping, subscribe, publish, poll, on the destinations
 * FlexMessagingServiceConfig builds from the shipped messaging-config.xml.
 */
public class MessagingServiceHandlerTest
{
  private static final String FLEX_PATH = "src/main/webapp/WEB-INF/flex";

  @Before
  public void configure() throws Exception
  {
    ORBServerConfig.config( null );
    new FlexMessagingServiceConfig().configure( FLEX_PATH );
  }

  private static CommandMessage command( int operation, String dsId, String clientId, String destination, String... headers )
  {
    CommandMessage command = new CommandMessage();
    command.operation = operation;
    command.clientId = clientId;
    command.destination = destination;
    command.messageId = "M" + operation;
    command.headers = new Hashtable();
    command.headers.put( "DSId", dsId );

    for( int i = 0; i < headers.length; i += 2 )
      command.headers.put( headers[ i ], headers[ i + 1 ] );

    return command;
  }

  private static String ping()
  {
    V3Message reply = command( CommandMessage.CLIENT_PING_OPERATION, "nil", null, null ).execute( null );
    return (String) reply.headers.get( "DSId" );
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
   * The payloads a poll returns, each checked to be addressed to the consumer.
   */
  private static List<Object> poll( String dsId, String clientId )
  {
    V3Message reply = command( CommandMessage.POLL_OPERATION, dsId, clientId, null ).execute( null );
    List<Object> payloads = new ArrayList<Object>();

    if( reply instanceof CommandMessage )
    {
      assertEquals( CommandMessage.CLIENT_SYNC_OPERATION, ( (CommandMessage) reply ).operation );

      for( Object message : (Object[]) reply.body.defaultAdapt() )
      {
        assertEquals( clientId, ( (AsyncMessage) message ).clientId );
        payloads.add( ( (AsyncMessage) message ).body.defaultAdapt() );
      }
    }

    return payloads;
  }

  @Test
  public void pollReturnsTheMessagesOfSelectorAndSubtopic()
  {
    String first = ping();
    String second = ping();
    assertTrue( first.length() == 36 && !first.equals( second ) );

    assertEquals( false, command( 0, first, "consumerA", "chat", "DSSelector", "priority > 3", "DSEndpoint", "my-polling-amf" ).execute( null ).isError() );
    assertEquals( false, command( 0, second, "consumerB", "chat", "DSSubtopic", "news", "DSEndpoint", "my-polling-amf" ).execute( null ).isError() );

    assertEquals( false, publish( "chat", "urgent", "priority", 5.0 ).isError() );
    publish( "chat", "sports", "priority", 1.0, "DSSubtopic", "news" );
    publish( "chat", "low", "priority", 1.0 );

    assertEquals( Arrays.<Object>asList( "urgent" ), poll( first, "consumerA" ) );
    assertEquals( Arrays.<Object>asList( "sports" ), poll( second, "consumerB" ) );
    assertEquals( 0, poll( first, "consumerA" ).size() );

    DestinationMessageCountWatcher watcher = DestinationMessageCountWatcher.getInstance();
    assertEquals( 3, watcher.getDestinationMessagesInFrom( "chat", 0L ) );
    assertEquals( 2, watcher.getDestinationMessagesOutFrom( "chat", 0L ) );

    command( CommandMessage.UNSUBSCRIBE_OPERATION, first, "consumerA", "chat" ).execute( null );
    publish( "chat", "late", "priority", 9.0 );
    assertEquals( 0, poll( first, "consumerA" ).size() );
    assertEquals( 0, SubscriptionsManager.getInstance().getSubscribersByDSId( first ).size() );
  }

  @Test
  public void longPollIsReleasedByAPublish() throws Exception
  {
    final String dsId = ping();
    command( 0, dsId, "streaming", "AMFStreamingDestination", "DSEndpoint", "my-stream-polling-amf" ).execute( null );

    final List<Object> received = new ArrayList<Object>();
    Thread poller = new Thread()
    {
      public void run()
      {
        received.addAll( poll( dsId, "streaming" ) );
      }
    };

    long start = System.currentTimeMillis();
    poller.start();
    Thread.sleep( 300 );
    assertTrue( poller.isAlive() );
    publish( "AMFStreamingDestination", "news" );
    poller.join( 5000 );

    assertEquals( Arrays.<Object>asList( "news" ), received );
    assertTrue( System.currentTimeMillis() - start < 5000 );
  }

  @Test
  public void failuresAnswerErrorMessages()
  {
    String dsId = ping();

    assertTrue( command( 0, dsId, "c", "nowhere" ).execute( null ).isError() );
    assertTrue( command( 0, dsId, "c", "chat", "DSSelector", "priority >" ).execute( null ).isError() );
    assertTrue( publish( "nowhere", "lost" ).isError() );
    assertTrue( command( 99, dsId, "c", "chat" ).execute( null ).isError() );
  }

  @Test
  public void messagesCrossTheWireAsAFlexClientSeesThem() throws Exception
  {
    Serializer wire = new Serializer();
    String dsId = ping();
    V3Message subscribe = (V3Message) wire.fromBytes( wire.toBytes( command( 0, dsId, "consumer", "chat", "DSSubtopic", "news" ) ) );
    assertFalse( subscribe.execute( null ).isError() );

    Hashtable<String, Object> payload = new Hashtable<String, Object>();
    payload.put( "text", "hello" );
    AsyncMessage message = new AsyncMessage( new Object[] { payload } );
    message.destination = "chat";
    message.headers = new Hashtable();
    message.headers.put( "DSSubtopic", "news" );
    assertFalse( ( (V3Message) wire.fromBytes( wire.toBytes( message ) ) ).execute( null ).isError() );

    V3Message reply = command( CommandMessage.POLL_OPERATION, dsId, "consumer", null ).execute( null );
    CommandMessage sync = (CommandMessage) wire.fromBytes( wire.toBytes( reply ) );
    AsyncMessage received = (AsyncMessage) ( (Object[]) sync.body.defaultAdapt() )[ 0 ];

    assertEquals( "hello", ( (Map) received.body.defaultAdapt() ).get( "text" ) );
    assertEquals( "consumer", received.clientId );
    assertEquals( "news", received.headers.get( "DSSubtopic" ) );
  }
}
