/*
 * Drives the messaging handlers in this JVM through one shared FlexClient that has neither
 * endpoint nor gateway, so every command and message runs through V3Message.execute(null)
 * directly. Before each test the server configuration is reset and the destinations are built
 * again from the shipped flex folder. The tests cover selector and subtopic filtering with the
 * destination counters, a long poll that a publish releases, the error replies to bad input, and
 * messages that pass through Serializer as they would on the wire.
 */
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
 * MessagingServiceHandler as a Flex client drives it: ping, subscribe, publish, poll, on the destinations
 * FlexMessagingServiceConfig builds from the shipped messaging-config.xml.
 */
public class MessagingServiceHandlerTest
{
  private static final String FLEX_PATH = "src/main/webapp/WEB-INF/flex";
  /**
   * All tests share this client. With no endpoint, command sets DSEndpoint only when a test passes
   * it among the header pairs. With no gateway, every message runs in this JVM.
   */
  private static final FlexClient client = new FlexClient( null, null );

  /**
   * Runs before every test, so each test starts on destinations built afresh from FLEX_PATH.
   */
  @Before
  public void configure() throws Exception
  {
    ORBServerConfig.config( null );
    new FlexMessagingServiceConfig().configure( FLEX_PATH );
  }

  @Test
  public void pollReturnsTheMessagesOfSelectorAndSubtopic()
  {
    String first = client.ping();
    String second = client.ping();
    // Each ping yields a new 36-character DSId, and two pings never return the same one.
    assertTrue( first.length() == 36 && !first.equals( second ) );

    // Operation 0 subscribes here, as the later unsubscribe shows. consumerA takes only messages
    // whose priority header exceeds 3. The pairs after the destination become headers, and
    // DSEndpoint is one of them because the shared client sets none.
    assertEquals( false, client.command( 0, first, "consumerA", "chat", "DSSelector", "priority > 3", "DSEndpoint", "my-polling-amf" ).execute( null ).isError() );
    assertEquals( false, client.command( 0, second, "consumerB", "chat", "DSSubtopic", "news", "DSEndpoint", "my-polling-amf" ).execute( null ).isError() );

    // Of the three publishes, "urgent" (priority 5, no subtopic) suits only consumerA's selector,
    // and "sports" (subtopic news) suits only consumerB. "low" (priority 1, no subtopic) suits
    // neither.
    assertEquals( false, client.publish( "chat", "urgent", "priority", 5.0 ).isError() );
    client.publish( "chat", "sports", "priority", 1.0, "DSSubtopic", "news" );
    client.publish( "chat", "low", "priority", 1.0 );

    assertEquals( Arrays.<Object>asList( "urgent" ), client.poll( first, "consumerA" ) );
    assertEquals( Arrays.<Object>asList( "sports" ), client.poll( second, "consumerB" ) );
    // The second poll is empty, so a poll removes what it has returned.
    assertEquals( 0, client.poll( first, "consumerA" ).size() );

    DestinationMessageCountWatcher watcher = DestinationMessageCountWatcher.getInstance();
    // Counted from time 0, three messages came in and two went out ("urgent" and "sports"); "low"
    // reached no subscriber.
    assertEquals( 3, watcher.getDestinationMessagesInFrom( "chat", 0L ) );
    assertEquals( 2, watcher.getDestinationMessagesOutFrom( "chat", 0L ) );

    client.unsubscribe( first, "consumerA", "chat" );
    // Priority 9 would pass the old selector, so the empty poll shows that the unsubscribe took
    // effect and not a filter.
    client.publish( "chat", "late", "priority", 9.0 );
    assertEquals( 0, client.poll( first, "consumerA" ).size() );
    assertEquals( 0, SubscriptionsManager.getInstance().getSubscribersByDSId( first ).size() );
  }

  @Test
  public void longPollIsReleasedByAPublish() throws Exception
  {
    final String dsId = client.ping();
    // The stream polling endpoint makes a poll wait for a message instead of returning at once
    // when the queue is empty.
    client.command( 0, dsId, "streaming", "AMFStreamingDestination", "DSEndpoint", "my-stream-polling-amf" ).execute( null );

    final List<Object> received = new ArrayList<Object>();
    // The poll blocks, so it runs on its own thread. received is filled there and read only after
    // join.
    Thread poller = new Thread()
    {
      public void run()
      {
        received.addAll( client.poll( dsId, "streaming" ) );
      }
    };

    long start = System.currentTimeMillis();
    poller.start();
    Thread.sleep( 300 );
    // Still alive after 300 ms, which shows the poll is waiting and did not return empty.
    assertTrue( poller.isAlive() );
    client.publish( "AMFStreamingDestination", "news" );
    poller.join( 5000 );

    assertEquals( Arrays.<Object>asList( "news" ), received );
    // join gives up after 5 s. The elapsed-time check shows that the publish, not that timeout,
    // ended the poll.
    assertTrue( System.currentTimeMillis() - start < 5000 );
  }

  @Test
  public void failuresAnswerErrorMessages()
  {
    String dsId = client.ping();

    // An unknown destination, a selector cut off after its operator, a publish to an unknown
    // destination and the unknown operation 99 must each answer an error message rather than
    // throw.
    assertTrue( client.command( 0, dsId, "c", "nowhere" ).execute( null ).isError() );
    assertTrue( client.command( 0, dsId, "c", "chat", "DSSelector", "priority >" ).execute( null ).isError() );
    assertTrue( client.publish( "nowhere", "lost" ).isError() );
    assertTrue( client.command( 99, dsId, "c", "chat" ).execute( null ).isError() );
  }

  @Test
  public void messagesCrossTheWireAsAFlexClientSeesThem() throws Exception
  {
    Serializer wire = new Serializer();
    String dsId = client.ping();
    // The subscribe is written with toBytes and read back with fromBytes before it runs, as a
    // message from a Flex client would arrive.
    V3Message subscribe = (V3Message) wire.fromBytes( wire.toBytes( client.command( 0, dsId, "consumer", "chat", "DSSubtopic", "news" ) ) );
    assertFalse( subscribe.execute( null ).isError() );

    Hashtable<String, Object> payload = new Hashtable<String, Object>();
    payload.put( "text", "hello" );
    AsyncMessage message = FlexClient.message( "chat", payload, "DSSubtopic", "news" );
    assertFalse( ( (V3Message) wire.fromBytes( wire.toBytes( message ) ) ).execute( null ).isError() );

    V3Message reply = client.command( CommandMessage.POLL_OPERATION, dsId, "consumer", null ).execute( null );
    // The poll reply is serialized as well, so the checks read it as the client would decode it.
    // The sync command's body is an array of AsyncMessages.
    CommandMessage sync = (CommandMessage) wire.fromBytes( wire.toBytes( reply ) );
    AsyncMessage received = (AsyncMessage) ( (Object[]) sync.body.defaultAdapt() )[ 0 ];

    // The Hashtable payload comes back as a Map, addressed to the consumer and still carrying its
    // subtopic header.
    assertEquals( "hello", ( (Map) received.body.defaultAdapt() ).get( "text" ) );
    assertEquals( "consumer", received.clientId );
    assertEquals( "news", received.headers.get( "DSSubtopic" ) );
  }
}
