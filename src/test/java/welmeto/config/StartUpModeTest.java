/*
 * Serves a fake metadata endpoint from a local HTTP server on a free port. It points the metadata
 * address property at that server and clears StartUpMode's cached probe result, so the next call
 * probes again.
 */
package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import welmeto.util.AmazonUtil;

/**
 * The Amazon probe and the metadata reads follow the metadata address setting.
 */
public class StartUpModeTest
{
  private HttpServer server;

  @After
  public void stop() throws Exception
  {
    server.stop( 0 );
    // Puts back the port-9 loopback address and clears the cache so later tests start from a fresh
    // probe.
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
    forgetProbe();
  }

  @Test
  public void metadataServiceAtTheConfiguredAddressMeansAmazon() throws Exception
  {
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/", exchange ->
    {
      // Only the instance-id path has a body; the others send length -1, which HttpServer takes as
      // no response body.
      byte[] body = exchange.getRequestURI().getPath().equals( "/latest/meta-data/instance-id" ) ? "i-42\n".getBytes( "UTF-8" ) : new byte[ 0 ];
      exchange.sendResponseHeaders( 200, body.length == 0 ? -1 : body.length );
      exchange.getResponseBody().write( body );
      exchange.close();
    } );
    server.start();
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() );
    forgetProbe();

    assertTrue( StartUpMode.isAMAZON() );
    assertTrue( StartUpMode.configSettingsMode() instanceof AmazonConfig );
    assertEquals( "i-42", AmazonUtil.getMetaData( "instance-id" ) );
  }

  private static void forgetProbe() throws Exception
  {
    // isAmazon caches the probe result; setting it to null makes StartUpMode probe again.
    Field cache = StartUpMode.class.getDeclaredField( "isAmazon" );
    cache.setAccessible( true );
    cache.set( null, null );
  }
}
