/*
 * Drives the Amazon, GAE and Heroku billing clients against one local HttpServer that serves both
 * instance metadata paths and an AMF0 billing gateway. System properties point the clients at that
 * server before the test and are restored or cleared afterwards. The gateway records each charge
 * it receives in the static charge and arguments fields and replies with the current value of
 * paid, which the clients keep as their validity. The three clouds run in order in one test, so
 * charge and paid carry over between sections and are set just before each check.
 */
package welmeto.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import welmeto.message.Body;
import welmeto.reader.AMF0Reader;
import welmeto.types.IAdaptingType;
import welmeto.util.AmazonUtil;
import welmeto.util.ThreadContext;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.MessageWriter;

/**
 * The billing clients of the three clouds charge the billing gateway as the server drives them.
 * A stand-in on this machine plays the EC2 metadata service and the gateway; the gateway answers
 * every charge "unpaid" unless the test says otherwise.
 */
public class CloudBillingClientTest
{
  private static HttpServer standIn;
  private static String metadataURL;
  private static String charge;
  /**
   * Written on the server's handler thread during a client call and read by the test after that
   * call returns.
   */
  private static List<Object> arguments;
  /**
   * The boolean written back as each charge's result; it starts false, so charges are refused
   * until the test sets it.
   */
  private static boolean paid;

  private static void answer( HttpExchange exchange, byte[] reply ) throws java.io.IOException
  {
    exchange.sendResponseHeaders( 200, reply.length );
    OutputStream out = exchange.getResponseBody();
    out.write( reply );
    out.close();
  }

  @BeforeClass
  public static void startStandIn() throws Exception
  {
    standIn = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    standIn.createContext( "/latest/meta-data/", new HttpHandler()
    {
      public void handle( HttpExchange exchange ) throws java.io.IOException
      {
        // The metadata key is the path after the prefix: instance-type gives m1.small, instance-id
        // gives i-1, and any other key gets the host name.
        String key = exchange.getRequestURI().getPath().substring( "/latest/meta-data/".length() );
        answer( exchange, ( key.equals( "instance-type" ) ? "m1.small" : key.equals( "instance-id" ) ? "i-1" : "ip-10-0-0-1" ).getBytes( "UTF-8" ) );
      }
    } );
    standIn.createContext( "/downloadmanager/welmeto.aspx", new HttpHandler()
    {
      public void handle( HttpExchange exchange ) throws java.io.IOException
      {
        try
        {
          // Only the first body is read; its target names the charge method, and its arguments are
          // adapted to plain Java values so they compare with lists.
          Body call = new AMF0Reader().readMessage( exchange.getRequestBody() ).getBodies()[ 0 ];
          charge = call.getRequestURI();
          arguments = new ArrayList<Object>();

          for( Object argument : (Object[]) call.getRequestData() )
            arguments.add( ( (IAdaptingType) argument ).defaultAdapt() );

          AMF0Formatter reply = new AMF0Formatter();
          reply.beginWriteMessage( 0 );
          reply.beginWriteBodies( 1 );
          // Answers the client's first body, /1, with onResult.
          reply.beginWriteBody( "/1/onResult", "null" );
          MessageWriter.writeValue( paid, reply );
          reply.endWriteBody();
          answer( exchange, reply.getBytes() );
        }
        catch( Exception e )
        {
          throw new java.io.IOException( e );
        }
      }
    } );
    standIn.start();

    String base = "http://127.0.0.1:" + standIn.getAddress().getPort();
    // The earlier metadata URL is kept for restoring; TestWebApp's constructor also sets this
    // property, so it may already exist.
    metadataURL = System.getProperty( AmazonUtil.METADATA_URL_PROPERTY );
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, base );
    System.setProperty( CloudBillingClient.GATEWAY_URL_PROPERTY, base + "/downloadmanager/welmeto.aspx" );
    // The App Engine id and version feed the GAE client's description, APP: shop, v: 3.
    System.setProperty( "com.google.appengine.application.id", "shop" );
    System.setProperty( "com.google.appengine.application.version", "3" );
  }

  @AfterClass
  public static void stopStandIn()
  {
    standIn.stop( 0 );

    // Restored only if one was set before; the gateway and App Engine properties are simply
    // cleared.
    if( metadataURL != null )
      System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, metadataURL );

    for( String property : new String[]{ CloudBillingClient.GATEWAY_URL_PROPERTY, "com.google.appengine.application.id", "com.google.appengine.application.version" } )
      System.clearProperty( property );
  }

  @Test
  public void eachCloudChargesTheGatewayAndKeepsItsAnswer() throws Exception
  {
    // Amazon: what the hourly thread does, with the instance's metadata
    AmazonBillingClient amazon = new AmazonBillingClient();
    amazon.initialize( "sub-1", "owner@example.com" );
    // A single check charges with the metadata read from the local server; with paid false, the
    // client becomes invalid and keeps an error message.
    amazon.checkBilling();
    assertEquals( "Welmeto.Cloud.CloudBillingServer.ChargeForAnHourAmazon", charge );
    assertEquals( Arrays.<Object>asList( "sub-1", "owner@example.com", "m1.small", "InstanceID: i-1, Host: ip-10-0-0-1" ), arguments );
    assertFalse( amazon.isValid() );
    assertTrue( amazon.getError().startsWith( "Billing server reported an error" ) );

    // GAE: every request reports, but a charge goes out only once an hour has passed
    GAEBillingClient gae = new GAEBillingClient();
    gae.initialize( "sub-2", "owner@example.com" );
    // Cleared so the next assertion shows whether this request sent a charge.
    charge = null;
    gae.processPerRequestBilling();
    assertNull( charge );
    // Moving the last billing event two hours back makes the next request charge, and the hours
    // argument becomes 2.0.
    gae.lastBillingEvent -= 2 * 60 * 60 * 1000;
    paid = true;
    gae.processPerRequestBilling();
    assertEquals( "Welmeto.Cloud.CloudBillingServer.ChargeForAnHourGoogle", charge );
    assertEquals( Arrays.<Object>asList( "sub-2", "owner@example.com", 2.0, "APP: shop, v: 3" ), arguments );
    assertTrue( gae.isValid() );

    // Heroku: the host is the server name of the request being served
    ThreadContext.httpRequest.set( (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{ HttpServletRequest.class },
      new InvocationHandler()
      {
        public Object invoke( Object proxy, Method method, Object[] args )
        {
          // The fake request answers only getServerName, the host the Heroku client reports, and
          // null for everything else.
          return method.getName().equals( "getServerName" ) ? "shop.example" : null;
        }
      } ) );
    HerokuBillingClient heroku = new HerokuBillingClient();
    heroku.initialize( "sub-3", "owner@example.com" );
    // One hour back gives 1.0 hours; paid false makes this client invalid.
    heroku.lastBillingEvent -= 60 * 60 * 1000;
    paid = false;
    heroku.processPerRequestBilling();
    // Unbound right after the call so later code on this thread does not see the fake request.
    ThreadContext.httpRequest.remove();
    assertEquals( Arrays.<Object>asList( "sub-3", "owner@example.com", 1.0, "shop.example" ), arguments );
    assertFalse( heroku.isValid() );
  }
}
