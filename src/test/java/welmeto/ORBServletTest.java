/*
 * Starts the web application once for the whole class in embedded Jetty, through the TestWebApp
 * class rule, and calls it over HTTP. Most calls go through WelmetoClient to welmeto.wo with
 * TestService as the target. The call helper makes one Answer per call, so each test reads either
 * its result or its fault. A default CookieManager keeps cookies for the JVM's URL connections
 * between calls, and the session activation check depends on this. Server state such as the
 * application-activated TestService lasts from test to test, so checks on it compare two calls
 * rather than using fixed counts.
 */
package welmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import welmeto.TestWebApp.Answer;
import welmeto.client.WelmetoClient;
import welmeto.config.ChannelRegistry;
import welmeto.config.ORBServerConfig;
import welmeto.message.Body;
import welmeto.reader.AMF0Reader;
import welmeto.util.StreamReader;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.RemotingMessage;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.MessageWriter;

/**
 * The web application as web.xml starts it in a servlet container, called over HTTP.
 */
public class ORBServletTest
{
  /**
   * A service whose reply fails while it is written.
   */
  public static class ClosedList
  {
    /**
     * Returns a list that reports one element but throws on any element access. The invocation
     * itself succeeds, and the failure happens only when the reply is written; the test expects it
     * back as a fault with the message closed.
     */
    public List<Object> items()
    {
      return new AbstractList<Object>()
      {
        public Object get( int index )
        {
          throw new IllegalStateException( "closed" );
        }

        public int size()
        {
          // A size of 1 makes anything that walks the list read element 0, which reaches get and
          // throws.
          return 1;
        }
      };
    }
  }

  /**
   * As a ClassRule, the app starts before the first test and is stopped, with its folder deleted,
   * after the last one, so all tests share one server and its state.
   */
  @ClassRule
  public static TestWebApp app = new TestWebApp();

  @BeforeClass
  public static void keepCookies()
  {
    // JVM-wide cookie store, so a session cookie the server sets on one connection is sent again
    // on later ones.
    CookieHandler.setDefault( new CookieManager() );
  }

  @AfterClass
  public static void forgetCookies()
  {
    // Resets the JVM-wide handler so later test classes do not inherit this class's cookies.
    CookieHandler.setDefault( null );
  }

  /**
   * Calls TestService at the URL (welmeto.wo and a query).
   */
  private static Answer call( String url, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( app.root + url ).invoke( TestService.class.getName(), method, args, answer );
    return answer;
  }

  @Test
  public void startBuildsTheConfigurationFromTheWebApplication()
  {
    // TestWebApp serves the app under /welmeto, and the servlet reports that context path.
    assertEquals( "/welmeto", ORBServlet.getContextPath() );
    assertTrue( ORBInfo.getStartTime() > 0 );
    assertTrue( ORBServerConfig.getORBConfig().getFlexConfigPath().startsWith( app.folder.getAbsolutePath() ) );
    assertNotNull( ChannelRegistry.getInstance().getChannel( "my-amf" ) );
  }

  @Test
  public void consoleRequestsRedirectServeAndRefuse() throws Exception
  {
    HttpURLConnection home = (HttpURLConnection) new URL( app.root + "welmeto.wo" ).openConnection();
    // A GET of the gateway answers a page whose URL= target is the console page, built from the
    // request's root.
    assertTrue( new String( StreamReader.readStream( home.getInputStream() ), "UTF-8" ).contains( "URL=" + app.root + "weborbconsole.html" ) );

    HttpURLConnection served = (HttpURLConnection) new URL( app.root + "console/welmeto-config.xml" ).openConnection();
    assertTrue( new String( StreamReader.readStream( served.getInputStream() ), "UTF-8" ).contains( "<welmeto-config>" ) );

    // Plain, dot-dot and META-INF paths under console must each answer 404; the path is the
    // assertion message, so a failure names it.
    for( String restricted : new String[]{ "console/WEB-INF/web.xml", "console/x/../WEB-INF/web.xml", "console/META-INF/MANIFEST.MF" } )
      assertEquals( restricted, 404, ( (HttpURLConnection) new URL( app.root + restricted ).openConnection() ).getResponseCode() );
  }

  @Test
  public void amf0CallAnswersResultOrFault() throws Exception
  {
    assertEquals( "abab", call( "welmeto.wo", "repeat", "ab", 2 ).result );

    Answer thrown = call( "welmeto.wo", "fail", "boom" );
    assertEquals( "boom", thrown.fault.getMessage() );

    Answer wrongType = call( "welmeto.wo", "repeat", "ab", "two" );
    // A string where repeat takes an int cannot be converted, so the call faults before repeat
    // runs.
    assertTrue( wrongType.fault.getMessage(), wrongType.fault.getMessage().startsWith( "unable to adapt parameter" ) );

    Answer unwritable = new Answer();
    // Called directly, since the call helper always targets TestService.
    new WelmetoClient( app.root + "welmeto.wo" ).invoke( ClosedList.class.getName(), "items", new Object[0], unwritable );
    assertEquals( "closed", unwritable.fault.getMessage() );
  }

  @Test
  public void amf3RemotingMessageGoesThroughItsDestination() throws Exception
  {
    // GenericDestination learns which class to call from the message's source field.
    RemotingMessage message = TestWebApp.remoting( "GenericDestination", "repeat", "xy", 3 );
    message.source = TestService.class.getName();

    AcknowledgeMessage ack = (AcknowledgeMessage) app.send( message ).result;
    // The acknowledgement's correlationId echoes the messageId m1 that TestWebApp.remoting sets.
    assertEquals( "m1", ack.correlationId );
    assertEquals( "xyxyxy", ack.body.defaultAdapt() );

    message.operation = "fail";
    // The body wraps the argument list once more, as remoting builds it: [[bad]] calls fail with
    // bad.
    message.body = new BodyHolder( new Object[]{ new Object[]{ "bad" } } );
    assertEquals( "bad", app.send( message ).fault.getMessage() );
  }

  @Test
  public void describeServiceHeaderAnswersTheServiceDescription() throws Exception
  {
    Map<String, Object> description = app.describe( TestService.class.getName() );
    assertEquals( TestService.class.getName(), description.get( "address" ) );
    // TestService has four public methods (repeat, numbers, count and fail), hence four functions.
    assertEquals( 4, ( (Object[]) description.get( "functions" ) ).length );
  }

  private static int count( String url ) throws Exception
  {
    return ( (Number) call( url, "count" ).result ).intValue();
  }

  @Test
  public void activationModesKeepOrRenewTheServiceObject() throws Exception
  {
    // Without an activate parameter the counter reads 1 on both calls, so each request gets a
    // fresh TestService.
    assertEquals( 1, count( "welmeto.wo" ) );
    assertEquals( 1, count( "welmeto.wo" ) );

    // Session activation keeps the object in the HTTP session, so the second call in the same
    // session reads 2.
    assertEquals( 1, count( "welmeto.wo?activate=session" ) );
    assertEquals( 2, count( "welmeto.wo?activate=session" ) );

    // Other tests may already have used the application instance, so only the step of one between
    // two calls is checked.
    int application = count( "welmeto.wo?activate=application" );
    assertEquals( application + 1, count( "welmeto.wo?activate=application" ) );
  }

  @Test
  public void largeReplyIsGzippedWhenTheClientAcceptsIt() throws Exception
  {
    AMF0Formatter request = new AMF0Formatter();
    // Built by hand so the Accept-Encoding header can be set: version 0, one body whose target is
    // class.numbers with response URI /1, and the arguments [5000].
    request.beginWriteMessage( 0 );
    request.beginWriteBodies( 1 );
    request.beginWriteBody( TestService.class.getName() + ".numbers", "/1" );
    MessageWriter.writeValue( new Object[]{ 5000 }, request );
    request.endWriteBody();

    // An empty query posts to the gateway itself.
    HttpURLConnection connection = app.post( "", "application/x-amf", request.getBytes(), "Accept-Encoding", "gzip" );

    // The 5000-element reply must come back gzip-encoded, so it is gunzipped before it is parsed
    // as AMF0.
    assertEquals( "gzip", connection.getHeaderField( "Content-Encoding" ) );
    InputStream in = new GZIPInputStream( connection.getInputStream() );
    Body body = new AMF0Reader().readMessage( new ByteArrayInputStream( StreamReader.readStream( in ) ) ).getBodies()[ 0 ];
    // The response URI is the request's /1 followed by /onResult.
    assertEquals( "/1/onResult", body.getRequestURI() );
    assertEquals( 5000, ( (Object[]) body.getRequestData() ).length );
  }
}
