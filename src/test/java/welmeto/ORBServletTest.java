package welmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.config.ChannelRegistry;
import welmeto.config.ORBServerConfig;
import welmeto.message.Body;
import welmeto.reader.AMF0Reader;
import welmeto.util.StreamReader;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.ErrorMessage;
import welmeto.v3types.RemotingMessage;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.MessageWriter;

/**
 * The web application as web.xml starts it in a servlet container, called over HTTP.
 */
public class ORBServletTest
{
  private static Server server;
  private static String root;

  /**
   * What a call answered: the result, or the fault.
   */
  private static class Answer implements IResponder
  {
    Object result;
    Fault fault;

    public void responseHandler( Object adaptedObject )
    {
      result = ( (Object[]) adaptedObject )[ 0 ];
    }

    public void errorHandler( Fault fault )
    {
      this.fault = fault;
    }
  }

  @BeforeClass
  public static void start() throws Exception
  {
    File webapp = new File( "target/test-webapp" );
    IO.delete( webapp );
    IO.copyDir( new File( "src/main/webapp" ), webapp );

    server = new Server( 0 );
    WebAppContext context = new WebAppContext( webapp.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();
    root = "http://localhost:" + ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/";
    CookieHandler.setDefault( new CookieManager() );
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    CookieHandler.setDefault( null );
  }

  private static Answer call( String url, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( root + url ).invoke( TestService.class.getName(), method, args, answer );
    return answer;
  }

  @Test
  public void startBuildsTheConfigurationFromTheWebApplication()
  {
    assertEquals( "/welmeto", ORBServlet.getContextPath() );
    assertTrue( ORBInfo.getStartTime() > 0 );
    assertTrue( ORBServerConfig.getORBConfig().getFlexConfigPath().startsWith( new File( "target/test-webapp" ).getAbsolutePath() ) );
    assertNotNull( ChannelRegistry.getInstance().getChannel( "my-amf" ) );
  }

  @Test
  public void consoleRequestsRedirectServeAndRefuse() throws Exception
  {
    HttpURLConnection home = (HttpURLConnection) new URL( root + "welmeto.wo" ).openConnection();
    assertTrue( new String( StreamReader.readStream( home.getInputStream() ), "UTF-8" ).contains( "URL=" + root + "weborbconsole.html" ) );

    HttpURLConnection served = (HttpURLConnection) new URL( root + "console/welmeto-config.xml" ).openConnection();
    assertTrue( new String( StreamReader.readStream( served.getInputStream() ), "UTF-8" ).contains( "<welmeto-config>" ) );

    for( String restricted : new String[]{ "console/WEB-INF/web.xml", "console/x/../WEB-INF/web.xml", "console/META-INF/MANIFEST.MF" } )
      assertEquals( restricted, 404, ( (HttpURLConnection) new URL( root + restricted ).openConnection() ).getResponseCode() );
  }

  @Test
  public void amf0CallAnswersResultOrFault() throws Exception
  {
    assertEquals( "abab", call( "welmeto.wo", "repeat", "ab", 2 ).result );

    Answer thrown = call( "welmeto.wo", "fail", "boom" );
    assertEquals( "boom", thrown.fault.getMessage() );

    Answer wrongType = call( "welmeto.wo", "repeat", "ab", "two" );
    assertTrue( wrongType.fault.getMessage(), wrongType.fault.getMessage().startsWith( "unable to adapt parameter" ) );
  }

  @Test
  public void amf3RemotingMessageGoesThroughItsDestination() throws Exception
  {
    RemotingMessage message = new RemotingMessage();
    message.destination = "GenericDestination";
    message.source = TestService.class.getName();
    message.operation = "repeat";
    message.messageId = "m1";
    message.headers = new Hashtable();
    message.body = new BodyHolder( new Object[]{ new Object[]{ "xy", 3 } } );

    Answer answer = new Answer();
    new WelmetoClient( root + "welmeto.wo" ).sendMessage( message, answer );
    AcknowledgeMessage ack = (AcknowledgeMessage) answer.result;
    assertEquals( "m1", ack.correlationId );
    assertEquals( "xyxyxy", ack.body.defaultAdapt() );

    message.operation = "fail";
    message.body = new BodyHolder( new Object[]{ new Object[]{ "bad" } } );
    answer = new Answer();
    new WelmetoClient( root + "welmeto.wo" ).sendMessage( message, answer );
    assertEquals( "bad", answer.fault.getMessage() );
  }

  @Test
  @SuppressWarnings( "unchecked" )
  public void describeServiceHeaderAnswersTheServiceDescription() throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( root + "welmeto.wo" ).invoke( TestService.class.getName(), "any", new Object[ 0 ],
                                                     Collections.singletonMap( "DescribeService", "true" ), null, answer );
    Map<String, Object> description = (Map<String, Object>) answer.result;
    assertEquals( TestService.class.getName(), description.get( "address" ) );
    assertEquals( 4, ( (Object[]) description.get( "functions" ) ).length );
  }

  private static int count( String url ) throws Exception
  {
    return ( (Number) call( url, "count" ).result ).intValue();
  }

  @Test
  public void activationModesKeepOrRenewTheServiceObject() throws Exception
  {
    assertEquals( 1, count( "welmeto.wo" ) );
    assertEquals( 1, count( "welmeto.wo" ) );

    assertEquals( 1, count( "welmeto.wo?activate=session" ) );
    assertEquals( 2, count( "welmeto.wo?activate=session" ) );

    int application = count( "welmeto.wo?activate=application" );
    assertEquals( application + 1, count( "welmeto.wo?activate=application" ) );
  }

  @Test
  public void largeReplyIsGzippedWhenTheClientAcceptsIt() throws Exception
  {
    AMF0Formatter request = new AMF0Formatter();
    request.beginWriteMessage( 0 );
    request.beginWriteBodies( 1 );
    request.beginWriteBody( TestService.class.getName() + ".numbers", "/1" );
    MessageWriter.writeValue( new Object[]{ 5000 }, request );
    request.endWriteBody();

    HttpURLConnection connection = (HttpURLConnection) new URL( root + "welmeto.wo" ).openConnection();
    connection.setRequestMethod( "POST" );
    connection.setRequestProperty( "Content-Type", "application/x-amf" );
    connection.setRequestProperty( "Accept-Encoding", "gzip" );
    connection.setDoOutput( true );
    OutputStream out = connection.getOutputStream();
    out.write( request.getBytes() );
    out.close();

    assertEquals( "gzip", connection.getHeaderField( "Content-Encoding" ) );
    InputStream in = new GZIPInputStream( connection.getInputStream() );
    Body body = new AMF0Reader().readMessage( new ByteArrayInputStream( StreamReader.readStream( in ) ) ).getBodies()[ 0 ];
    assertEquals( "/1/onResult", body.getRequestURI() );
    assertEquals( 5000, ( (Object[]) body.getRequestData() ).length );
  }
}
