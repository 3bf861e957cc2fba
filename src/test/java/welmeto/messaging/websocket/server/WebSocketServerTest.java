/*
 * Starts a WebSocket server before each test by configuring WebSocketServerConfig with a
 * websockets section that names a free port, and stops it afterwards by configuring an empty
 * section. The tests speak raw bytes over plain sockets. open sends the upgrade request and head
 * reads the response headers. frame builds masked RFC 6455 client frames, and write sends its
 * parts in one write. read takes a fixed number of bytes, while received decodes a whole server
 * message. Together they cover both handshakes, control frames, split reads and fragments,
 * refusals, and AMFX Flex messages pushed to subscribers.
 */
package welmeto.messaging.websocket.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welmeto.TestWebApp;
import welmeto.config.WebSocketServerConfig;
import welmeto.message.Body;
import welmeto.messaging.v3.FlexClient;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.messaging.websocket.WebSocketSubscriber;
import welmeto.reader.AMFXReader;
import welmeto.reader.NamedObject;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.V3Message;

/**
 * Servers started from the websockets section, spoken to over plain sockets in RFC 6455 and in
 * hybi-00. The handshake values are the examples of the two specifications.
 */
public class WebSocketServerTest
{
  /**
   * The one-byte text "7" is the ping command: the server answers it with the same text.
   */
  private static final byte[] SEVEN = { '7' };

  private final WebSocketServerConfig config = new WebSocketServerConfig();
  private int port;

  @Before
  public void start() throws Exception
  {
    port = TestWebApp.freePort();
    // Configuring with a port starts a listener. configure("") stops it, as the refused connection
    // in the first test shows.
    configure( "<server-port>" + port + "</server-port>" );
  }

  @After
  public void stop() throws Exception
  {
    configure( "" );
  }

  private void configure( String ports ) throws Exception
  {
    // The section is wrapped in a welmeto-config root, parsed into a DOM, and the root element is
    // handed to the configuration.
    String xml = "<welmeto-config><websockets>" + ports + "</websockets></welmeto-config>";
    config.configure( DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) ).getDocumentElement() );
  }

  @Test
  public void rfc6455HandshakeMessagesPingAndClose() throws Exception
  {
    // A Sec-WebSocket-Key with version 13 selects RFC 6455. The Accept header must carry the value
    // the standard derives from that key.
    try( Socket socket = open( "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n" ) )
    {
      String response = head( socket.getInputStream() );
      assertTrue( response, response.startsWith( "HTTP/1.1 101 Switching Protocols\r\n" ) );
      assertTrue( response, response.contains( "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n" ) );

      // A message goes to the application (onReceive) with no reply; the "7" ping command is
      // answered.
      write( socket, frame( 0x81, "hello".getBytes( "UTF-8" ) ), frame( 0x81, SEVEN ), frame( 0x89, "hi".getBytes( "UTF-8" ) ) );
      // Server frames are unmasked: 0x81 means final text frame, then length 1 and '7'. "hello"
      // gets no reply, so these are the first bytes back. The ping 0x89 "hi" is answered by the
      // pong 0x8a with the same payload.
      assertArrayEquals( new byte[] { (byte)0x81, 1, '7' }, read( socket, 3 ) );
      assertArrayEquals( new byte[] { (byte)0x8a, 2, 'h', 'i' }, read( socket, 4 ) );

      // A close frame with status 1000 (0x03e8) is echoed back, then the server ends the
      // connection, so read returns -1.
      write( socket, frame( 0x88, new byte[] { 0x03, (byte)0xe8 } ) );
      assertArrayEquals( new byte[] { (byte)0x88, 2, 0x03, (byte)0xe8 }, read( socket, 4 ) );
      assertEquals( -1, socket.getInputStream().read() );
    }

    // a cookie that the handshake can't read leaves the other cookies and headers in place
    try( Socket socket = open( "cookie: a=1; b[1]=2\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" ) )
    {
      // The upgrade still succeeds.
      assertTrue( head( socket.getInputStream() ).startsWith( "HTTP/1.1 101 Switching Protocols\r\n" ) );
    }

    // Stopping the server must refuse new connections. A connect that succeeds throws the
    // AssertionError outside the catch and fails the test.
    configure( "" );

    try
    {
      new Socket( "127.0.0.1", port ).close();
      throw new AssertionError( "still listening" );
    }
    catch( ConnectException expected ) {}
  }

  @Test
  public void rfc6455FramesSplitAcrossReadsFragmentedOrLong() throws Exception
  {
    try( Socket socket = open( "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" ) )
    {
      head( socket.getInputStream() );

      // A whole frame, then a frame whose end comes in a later read.
      byte[] second = frame( 0x81, SEVEN );
      // The second frame is cut after 3 bytes (header, length and the first mask byte). The 200 ms
      // pause lets the server read the first part alone, yet both frames must be answered: six
      // bytes in all.
      write( socket, frame( 0x81, SEVEN ), Arrays.copyOf( second, 3 ) );
      Thread.sleep( 200 );
      write( socket, Arrays.copyOfRange( second, 3, second.length ) );
      assertArrayEquals( new byte[] { (byte)0x81, 1, '7', (byte)0x81, 1, '7' }, read( socket, 6 ) );

      // A message in two fragments with a ping between them, then one with a 16-bit length, larger
      // than the read buffer.
      write( socket, frame( 0x01, new byte[0] ), frame( 0x89, new byte[0] ), frame( 0x80, SEVEN ), frame( 0x81, new byte[5000] ), frame( 0x81, SEVEN ) );
      assertArrayEquals( new byte[] { (byte)0x8a, 0, (byte)0x81, 1, '7', (byte)0x81, 1, '7' }, read( socket, 8 ) );
    }
  }

  @Test
  public void hybi00HandshakeMessagesAndClose() throws Exception
  {
    // hybi-00 is chosen by the two space-bearing keys, followed by eight bytes of body. The
    // response names the location from Host and the request path, and 16 bytes of challenge answer
    // follow the headers.
    try( Socket socket = open( "Upgrade: WebSocket\r\nOrigin: http://example.com\r\nSec-WebSocket-Key1: 4 @1  46546xW%0l 1 5\r\nSec-WebSocket-Key2: 12998 5 Y3 1  .P00\r\n", "^n:ds[4U" ) )
    {
      String response = head( socket.getInputStream() );
      assertTrue( response, response.startsWith( "HTTP/1.1 101 Web Socket Protocol Handshake\r\n" ) );
      assertTrue( response, response.contains( "Sec-WebSocket-Location: ws://localhost/chat\r\n" ) );
      assertArrayEquals( "8jKS'y:G*Co,Wxa-".getBytes( "UTF-8" ), read( socket, 16 ) );

      // An empty message, then the ping command.
      write( socket, new byte[] { 0, (byte)0xff, 0, '7', (byte)0xff } );
      assertArrayEquals( new byte[] { 0, '7', (byte)0xff }, read( socket, 3 ) );

      // 0xff 0x00 is the hybi-00 closing handshake, and the server then closes the connection.
      write( socket, new byte[] { (byte)0xff, 0 } );
      socket.shutdownOutput();
      assertEquals( -1, socket.getInputStream().read() );
    }
  }

  @Test
  public void badHandshakesAndUnmaskedFramesAreRefused() throws Exception
  {
    try( Socket socket = open( "Upgrade: websocket\r\n" ) )
    {
      // An Upgrade with neither key is answered with 400 and the connection is closed.
      assertTrue( head( socket.getInputStream() ).startsWith( "HTTP/1.1 400 Bad Request\r\n" ) );
      assertEquals( -1, socket.getInputStream().read() );
    }

    // hybi-00 keys without spaces.
    try( Socket socket = open( "Origin: http://example.com\r\nSec-WebSocket-Key1: 123\r\nSec-WebSocket-Key2: 456\r\n", "12345678" ) )
    {
      // The server closes without sending anything.
      assertEquals( -1, socket.getInputStream().read() );
    }

    try( Socket socket = open( "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" ) )
    {
      head( socket.getInputStream() );
      // Length byte 1 lacks the 0x80 mask bit, so the frame is unmasked. The server closes with
      // status 1002 (0x03ea, protocol error).
      write( socket, new byte[] { (byte)0x81, 1, '7' } );
      assertArrayEquals( new byte[] { (byte)0x88, 2, 0x03, (byte)0xea }, read( socket, 4 ) );
      assertEquals( -1, socket.getInputStream().read() );
    }
  }

  /**
   * The web application starts the server of its websockets section. A subscribe sent over it in
   * AMFX is answered in AMFX, and the messages published to the destination over HTTP or over
   * another connection are pushed to it, but those its selector leaves out; closing the connection
   * unsubscribes it.
   */
  @Test
  public void subscribersOverWebSocketsGetWhatIsPublishedPushed() throws Exception
  {
    // Stops this test's own server so the web application can listen on the same port from its
    // configuration.
    configure( "" );
    TestWebApp app = new TestWebApp( "</welmeto-config>", "<websockets><server-port>" + port + "</server-port></websockets></welmeto-config>" ).start();

    try( Socket subscriber = open( "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" );
         Socket publisher = open( "Upgrade: WebSocket\r\nOrigin: http://example.com\r\nSec-WebSocket-Key1: 4 @1  46546xW%0l 1 5\r\nSec-WebSocket-Key2: 12998 5 Y3 1  .P00\r\n", "^n:ds[4U" ) )
    {
      head( subscriber.getInputStream() );
      // An AMFX subscribe: a CommandMessage with operation 0 whose headers are DSId WS-1 and
      // selector priority > 3, from consumer c1 to chat. It must be acknowledged over the socket.
      write( subscriber, frame( 0x81, amfx( "CommandMessage", "<object><traits><string>DSId</string><string>DSSelector</string></traits><string>WS-1</string><string>priority &gt; 3</string></object>", "operation", "<int>0</int>" ) ) );
      assertTrue( received( subscriber ) instanceof AcknowledgeMessage );

      // "low" (priority 1) fails the selector, so the first message pushed is the priority 5 one
      // sent over HTTP.
      app.send( FlexClient.message( "chat", "low", "priority", 1.0 ) );
      app.send( FlexClient.message( "chat", "over HTTP", "priority", 5.0 ) );
      assertEquals( "over HTTP", received( subscriber ).body.defaultAdapt() );

      head( publisher.getInputStream() );
      read( publisher, 16 );
      // The hybi-00 connection publishes an AsyncMessage with priority 7, wrapped in 0x00 and
      // 0xff. The publisher gets an acknowledgement and the subscriber the push, whose clientId is
      // c1 as amfx sets it.
      write( publisher, new byte[] { 0 }, amfx( "AsyncMessage", "<object><traits><string>priority</string></traits><int>7</int></object>", "body", "<string>over hybi-00</string>" ), new byte[] { (byte)0xff } );
      assertTrue( received( publisher ) instanceof AcknowledgeMessage );
      AsyncMessage pushed = (AsyncMessage) received( subscriber );
      assertEquals( "over hybi-00", pushed.body.defaultAdapt() );
      assertEquals( "c1", pushed.clientId );

      subscriber.close();

      // Closing the socket must remove its WebSocketSubscriber. The loop waits up to 5 s (100
      // tries, 50 ms apart) before the check.
      for( int i = 0; i < 100 && !SubscriptionsManager.getInstance().getSubscribers( WebSocketSubscriber.class ).isEmpty(); i++ )
        Thread.sleep( 50 );

      assertTrue( SubscriptionsManager.getInstance().getSubscribers( WebSocketSubscriber.class ).isEmpty() );
      // With no subscriber left, publishing to chat still succeeds.
      assertFalse( ( (V3Message) app.send( FlexClient.message( "chat", "after", "priority", 5.0 ) ).result ).isError() );
    }
    finally
    {
      // Stops the application even when an assertion fails.
      app.stop();
    }
  }

  /**
   * A message of the type to the destination chat from the consumer c1, in AMFX: its headers and
   * the last property.
   */
  private static byte[] amfx( String type, String headers, String last, String value ) throws Exception
  {
    // The traits name destination, clientId, headers and the given last property. The values
    // follow in the same order: chat, c1, then the headers and value arguments, each of which must
    // be one AMFX value.
    return ( "<amfx ver=\"3\" xmlns=\"http://www.macromedia.com/2005/amfx\"><body targetURI=\"null\" responseURI=\"/1\">"
             + "<object type=\"flex.messaging.messages." + type + "\"><traits><string>destination</string><string>clientId</string>"
             + "<string>headers</string><string>" + last + "</string></traits><string>chat</string><string>c1</string>"
             + headers + value + "</object></body></amfx>" ).getBytes( "UTF-8" );
  }

  /**
   * The message of the next text message the server sends: an RFC 6455 frame, or a hybi-00 one.
   */
  private static V3Message received( Socket socket ) throws Exception
  {
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();

    // A leading 0 marks a hybi-00 message, read up to 0xff. Otherwise that byte was the RFC 6455
    // header byte.
    if( in.read() == 0 )
      for( int b; ( b = in.read() ) >= 0 && b != 0xff; )
        payload.write( b );
    else
    {
      // Server frames are unmasked, so this byte is the plain length. 126 means a 16-bit
      // big-endian length follows.
      int length = in.read();
      payload.write( read( socket, length == 126 ? in.read() << 8 | in.read() : length ) );
    }

    // The first body's request data is an array whose first element is the message as a
    // NamedObject, and defaultAdapt turns it into the V3Message.
    Body body = new AMFXReader().readMessage( new ByteArrayInputStream( payload.toByteArray() ) ).getBodies()[ 0 ];
    return (V3Message) ( (NamedObject) ( (Object[]) body.getRequestData() )[ 0 ] ).defaultAdapt();
  }

  private Socket open( String... request ) throws Exception
  {
    Socket socket = new Socket( "127.0.0.1", port );
    // With the 5 s timeout, a missing reply fails the test with a timeout instead of hanging.
    socket.setSoTimeout( 5000 );
    // request[0] adds header lines, each ending in CRLF, and the extra CRLF ends the head. The
    // optional request[1] is the body, such as the eight hybi-00 key bytes.
    String head = "GET /chat HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade\r\n" + request[ 0 ] + "\r\n";
    write( socket, head.getBytes( "UTF-8" ), request.length > 1 ? request[ 1 ].getBytes( "UTF-8" ) : new byte[0] );
    return socket;
  }

  /**
   * The parts in one write, so that the server reads them together.
   */
  private static void write( Socket socket, byte[]... parts ) throws Exception
  {
    // The parts are collected first so that a single socket write sends them.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    for( byte[] part : parts )
      bytes.write( part );

    socket.getOutputStream().write( bytes.toByteArray() );
  }

  private static String head( InputStream in ) throws Exception
  {
    ByteArrayOutputStream head = new ByteArrayOutputStream();

    // Reads one byte at a time and stops at the blank line, so no byte after the headers is
    // consumed, such as the hybi-00 challenge answer or a frame.
    while( !head.toString( "UTF-8" ).endsWith( "\r\n\r\n" ) )
      head.write( in.read() );

    return head.toString( "UTF-8" );
  }

  private static byte[] read( Socket socket, int length ) throws Exception
  {
    byte[] bytes = new byte[length];

    for( int i = 0; i < length; i++ )
      bytes[ i ] = (byte)socket.getInputStream().read();

    return bytes;
  }

  /**
   * A client frame with a 7- or 16-bit length, masked as RFC 6455 requires.
   */
  private static byte[] frame( int first, byte[] payload )
  {
    // A fixed mask is enough, since the server must unmask whatever mask the frame carries.
    byte[] mask = { 0x12, 0x34, 0x56, 0x78 };
    // 8 bytes covers the first byte, the length byte, two bytes of extended length and four of
    // mask. The 7-bit form uses only 6, so the copy is trimmed to position.
    ByteBuffer frame = ByteBuffer.allocate( 8 + payload.length ).put( (byte)first );

    // 0x80 sets the mask bit, so a 1-byte payload gives 0x81. 0xfe is that bit with 126, which
    // announces the 16-bit length after it.
    if( payload.length < 126 )
      frame.put( (byte)( 0x80 | payload.length ) );
    else
      frame.put( (byte)0xfe ).putShort( (short)payload.length );

    frame.put( mask );

    // i & 3 cycles through the four mask bytes. For example '7' (0x37) XOR 0x12 gives 0x25.
    for( int i = 0; i < payload.length; i++ )
      frame.put( (byte)( payload[ i ] ^ mask[ i & 3 ] ) );

    return Arrays.copyOf( frame.array(), frame.position() );
  }
}
