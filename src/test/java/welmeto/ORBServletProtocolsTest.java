/*
 * Posts requests to the servlet root that are not binary AMF: an AMFX remoting call, XML that is
 * not AMFX, and a form POST that opens a stream. The AMFX replies are parsed back with AMFXReader
 * to check result and fault bodies. The stream test checks that the subscription manager then
 * holds a subscriber for the posted DSId.
 */
package welmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.message.Body;
import welmeto.messaging.v3.LongPollingSubscriber;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.reader.AMFXReader;
import welmeto.reader.NamedObject;
import welmeto.util.StreamReader;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.v3types.ErrorMessage;

/**
 * Requests that reach the servlet other than as AMF: AMFX (Flex's XML encoding of AMF) and the
 * streaming trigger, on the web application as web.xml starts it.
 */
public class ORBServletProtocolsTest
{
  /**
   * The one web application is shared by every test in the class and started and stopped once.
   */
  @ClassRule
  public static TestWebApp app = new TestWebApp();

  /**
   * The empty path posts to the application root.
   */
  private static HttpURLConnection post( String contentType, String content ) throws Exception
  {
    return app.post( "", contentType, content.getBytes( "UTF-8" ) );
  }

  /**
   * A RemotingMessage as Flex's HTTP channel sends it: the message alone in a body without target,
   * in indented XML; the arguments are AMFX values.
   */
  private static Body callInAmfx( String operation, String arguments ) throws Exception
  {
    // Operation and arguments are inserted unescaped, so callers pass XML-escaped text, as in
    // x&lt;y.
    String amfx = "<amfx ver=\"3\" xmlns=\"http://www.macromedia.com/2005/amfx\">\n"
                  + " <body>\n  <object type=\"flex.messaging.messages.RemotingMessage\">\n"
                  + "   <traits><string>operation</string><string>source</string><string>destination</string>"
                  + "<string>messageId</string><string>headers</string><string>body</string></traits>\n"
                  + "   <string>" + operation + "</string><string>" + TestService.class.getName() + "</string>"
                  + "<string>GenericDestination</string><string>m1</string>\n"
                  + "   <object><traits><string>DSId</string></traits><string>nil</string></object>\n"
                  + "   <array>" + arguments + "</array>\n"
                  + "  </object>\n </body>\n</amfx>";

    HttpURLConnection connection = post( "application/xml", amfx );
    // Only the media type is compared, so a charset parameter in the header does not fail the
    // check.
    assertEquals( "application/xml", connection.getContentType().split( ";" )[ 0 ] );
    // Only the first body of the reply is returned, since the request holds one message.
    return new AMFXReader().readMessage( new ByteArrayInputStream( StreamReader.readStream( connection.getInputStream() ) ) ).getBodies()[ 0 ];
  }

  @Test
  public void amfxMessageIsAnsweredInAmfx() throws Exception
  {
    // Here &lt; decodes to <, so repeating "x<y" three times gives "x<yx<yx<y".
    Body result = callInAmfx( "repeat", "<string>x&lt;y</string><int>3</int>" );
    // The request body has no response URI, so the reply target is just the success suffix.
    assertEquals( "/onResult", result.getRequestURI() );
    // The reader gives the body data as an array whose first element is the named acknowledge
    // message.
    AcknowledgeMessage ack = (AcknowledgeMessage) ( (NamedObject) ( (Object[]) result.getRequestData() )[ 0 ] ).defaultAdapt();
    // The acknowledgement's correlationId must echo the messageId m1 of the request.
    assertEquals( "m1", ack.correlationId );
    assertEquals( "x<yx<yx<y", ack.body.defaultAdapt() );

    // A failing operation comes back on /onStatus, with an ErrorMessage carrying the exception
    // message as faultString.
    Body fault = callInAmfx( "fail", "<string>bad</string>" );
    assertEquals( "/onStatus", fault.getRequestURI() );
    assertEquals( "bad", ( (ErrorMessage) ( (NamedObject) ( (Object[]) fault.getRequestData() )[ 0 ] ).defaultAdapt() ).faultString );
  }

  @Test
  public void xmlThatIsNotAmfxGetsTheConsolePage() throws Exception
  {
    // XML without the amfx element is answered with a page that links the console instead of a
    // parse error.
    HttpURLConnection connection = post( "application/xml", "<order><item/></order>" );
    assertTrue( new String( StreamReader.readStream( connection.getInputStream() ), "UTF-8" ).contains( "weborbconsole.html" ) );
  }

  /**
   * Flex's streaming channel opens its stream with a form POST of command and DSId.
   */
  @Test
  public void commandParameterSubscribesItsDSIdToTheStreamingDestination() throws Exception
  {
    // Reading and closing the response makes sure the request has completed before the
    // subscription is checked.
    post( "application/x-www-form-urlencoded", "command=open&DSId=STREAM-1" ).getInputStream().close();

    List<Subscriber> subscribers = SubscriptionsManager.getInstance().getSubscribersByDSId( "STREAM-1" );
    assertEquals( 1, subscribers.size() );
    // The form command subscribes the DSId to the streaming destination as a long-polling
    // subscriber.
    assertEquals( "AMFStreamingDestination", subscribers.get( 0 ).getCurrentDestination().getName() );
    assertTrue( subscribers.get( 0 ) instanceof LongPollingSubscriber );
  }
}
