package welmeto.messaging.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import welmeto.TestWebApp.Answer;
import welmeto.client.WelmetoClient;
import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.ErrorMessage;
import welmeto.v3types.V3Message;

/**
 * The messaging steps of a Flex client (ping, subscribe, publish, poll, unsubscribe, disconnect)
 * on one endpoint.
 */
public class FlexClient
{
  /**
   * awaitConnected publishes this payload, and the counting poll drops it. A test payload equal to
   * "probe" would therefore never be counted.
   */
  private static final String PROBE = "probe";
  private final String endpoint;
  private final WelmetoClient gateway;
  /**
   * Every DSId that ping handed out, in order, so that disconnect can end them all. The list is
   * never cleared, so a second disconnect sends them again.
   */
  private final List<String> dsIds = new ArrayList<String>();

  /**
   * The client of the endpoint (the DSEndpoint header; none for null). Without a gateway its
   * messages are executed in this JVM as the server executes what it reads; with one they go over
   * HTTP, and a fault comes back as an error message.
   */
  public FlexClient( String endpoint, WelmetoClient gateway )
  {
    this.endpoint = endpoint;
    this.gateway = gateway;
  }

  /**
   * Configures the destinations from the shipped services-config.xml and the messaging-config.xml
   * given, with each text of the pairs given replaced by the text after it, laid out in the folder.
   */
  public static void configure( File folder, String messagingConfig, String... edits ) throws Exception
  {
    ORBServerConfig.config( null );
    Files.copy( new File( "src/main/webapp/WEB-INF/flex/services-config.xml" ).toPath(), new File( folder, "services-config.xml" ).toPath() );
    String config = new String( Files.readAllBytes( new File( messagingConfig ).toPath() ), "UTF-8" );

    // The edits are (old, new) pairs applied in order, each to the text the previous one left. An
    // odd count throws on the last pair.
    for( int i = 0; i < edits.length; i += 2 )
      config = config.replace( edits[ i ], edits[ i + 1 ] );

    Files.write( new File( folder, "messaging-config.xml" ).toPath(), config.getBytes( "UTF-8" ) );
    new FlexMessagingServiceConfig().configure( folder.getPath() );
  }

  private V3Message execute( V3Message message )
  {
    // Without a gateway the message is executed in this JVM with a null argument.
    if( gateway == null )
      return message.execute( null );

    Answer answer = new Answer();

    try
    {
      gateway.sendMessage( message, answer );
    }
    catch( IOException e )
    {
      // Wrapped as unchecked so that the step methods need no throws clause.
      throw new IllegalStateException( e );
    }

    // A fault becomes a bare ErrorMessage and its detail is dropped. Callers only check isError.
    return answer.fault == null ? (V3Message) answer.result : new ErrorMessage();
  }

  /**
   * Pairs alternate key and value. An odd length throws, and a null key or value throws because
   * Hashtable rejects nulls.
   */
  private static void put( Hashtable headers, Object[] pairs )
  {
    for( int i = 0; i < pairs.length; i += 2 )
      headers.put( pairs[ i ], pairs[ i + 1 ] );
  }

  public CommandMessage command( int operation, String dsId, String clientId, String destination, Object... headers )
  {
    CommandMessage command = new CommandMessage();
    command.operation = operation;
    command.clientId = clientId;
    command.destination = destination;
    // The message ID depends only on the operation, so operation 2 gives "M2" for every such
    // command.
    command.messageId = "M" + operation;
    command.headers = new Hashtable();
    // dsId must not be null, because Hashtable rejects null values. The extra headers are put
    // afterwards, so a "DSId" or "DSEndpoint" pair among them overrides these.
    command.headers.put( "DSId", dsId );

    if( endpoint != null )
      command.headers.put( "DSEndpoint", endpoint );

    put( command.headers, headers );
    return command;
  }

  public static AsyncMessage message( String destination, Object payload, Object... headers )
  {
    AsyncMessage message = new AsyncMessage( new Object[]{ payload } );
    message.destination = destination;
    message.headers = new Hashtable();
    put( message.headers, headers );
    return message;
  }

  /**
   * A new client: its DSId.
   */
  public String ping()
  {
    // Ping sends the DSId "nil". The reply carries the new client's DSId in its DSId header.
    String dsId = (String) execute( command( CommandMessage.CLIENT_PING_OPERATION, "nil", null, null ) ).headers.get( "DSId" );
    dsIds.add( dsId );
    return dsId;
  }

  /**
   * A new client subscribes the consumer: its DSId.
   */
  public String subscribe( String clientId, String destination, Object... headers )
  {
    String dsId = ping();
    // A refused subscription fails the test here.
    assertFalse( execute( command( CommandMessage.SUBSCRIBE_OPERATION, dsId, clientId, destination, headers ) ).isError() );
    return dsId;
  }

  public void unsubscribe( String dsId, String clientId, String destination )
  {
    execute( command( CommandMessage.UNSUBSCRIBE_OPERATION, dsId, clientId, destination ) );
  }

  /**
   * Disconnects the clients that ping made.
   */
  public void disconnect()
  {
    for( String dsId : dsIds )
      execute( command( CommandMessage.DISCONNECT_OPERATION, dsId, null, null ) );
  }

  public V3Message publish( String destination, Object payload, Object... headers )
  {
    return execute( message( destination, payload, headers ) );
  }

  /**
   * The payloads one poll returns, each checked to be addressed to the consumer.
   */
  public List<Object> poll( String dsId, String clientId )
  {
    V3Message reply = execute( command( CommandMessage.POLL_OPERATION, dsId, clientId, null ) );
    List<Object> payloads = new ArrayList<Object>();

    // A reply that is not a CommandMessage, such as an error, yields an empty list rather than a
    // failure.
    if( reply instanceof CommandMessage )
    {
      assertEquals( CommandMessage.CLIENT_SYNC_OPERATION, ( (CommandMessage) reply ).operation );

      // The body of the sync command is an array of AsyncMessage.
      for( Object message : (Object[]) reply.body.defaultAdapt() )
      {
        assertEquals( clientId, ( (AsyncMessage) message ).clientId );
        payloads.add( ( (AsyncMessage) message ).body.defaultAdapt() );
      }
    }

    return payloads;
  }

  /**
   * Polls until count payloads came (or ten seconds passed); they, but the probes of
   * awaitConnected.
   */
  public List<Object> poll( String dsId, String clientId, int count )
  {
    List<Object> payloads = new ArrayList<Object>();
    // After ten seconds it returns what came, possibly fewer than count, and the caller's
    // assertion reports the shortfall. One poll can bring several payloads, so the result can also
    // exceed count.
    long deadline = System.currentTimeMillis() + 10000;

    while( payloads.size() < count && System.currentTimeMillis() < deadline )
      for( Object payload : poll( dsId, clientId ) )
        if( !PROBE.equals( payload ) )
          payloads.add( payload );

    return payloads;
  }

  /**
   * A subscriber's socket gets what is sent only once it is connected: publishes probes until one
   * reaches the subscriber.
   */
  public void awaitConnected( String destination, String dsId, String clientId ) throws InterruptedException
  {
    // Up to 100 rounds of 20 ms, about two seconds plus call time. If nothing arrives it returns
    // silently, and the later polls fail. The payload that ends the wait is consumed here, and
    // probes still queued are dropped by the counting poll.
    for( int i = 0; i < 100; i++ )
    {
      publish( destination, PROBE );
      Thread.sleep( 20 );

      if( !poll( dsId, clientId ).isEmpty() )
        return;
    }
  }
}
