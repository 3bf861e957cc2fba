/*
 * Starts the test web application in embedded Tomcat with a free port as the WebORBNIOPort context
 * parameter. It checks that one service call answers both through Tomcat and on that port, then
 * that the port refuses connections after Tomcat stops.
 */
package welmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;

/**
 * In a servlet container that is not Jetty, the web application is also served on the port
 * of the context parameter WebORBNIOPort, until the container stops it.
 */
public class ORBNIOContextListenerTest
{
  @Test
  public void webApplicationInTomcatIsAlsoServedOnTheNIOPort() throws Exception
  {
    TestWebApp app = new TestWebApp();
    // The port is chosen before start because it is passed as a context parameter.
    int nioPort = TestWebApp.freePort();

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir( new File( app.folder, "WEB-INF/tomcat" ).getAbsolutePath() );
    // Port 0 lets the connector bind any free port, which is read back after start.
    tomcat.setPort( 0 );
    tomcat.setAddDefaultWebXmlToWebapp( false );
    Context context = tomcat.addWebapp( "/welmeto", app.folder.getAbsolutePath() );
    ( (StandardJarScanner) context.getJarScanner() ).setScanClassPath( false );
    context.addParameter( "WebORBNIOPort", String.valueOf( nioPort ) );
    // Calling getConnector creates the default connector, which must exist before start.
    tomcat.getConnector();
    tomcat.start();

    try
    {
      app.root = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/welmeto/";
      assertEquals( "abab", app.call( TestService.class.getName(), "repeat", "ab", 2 ).result );

      app.root = "http://localhost:" + nioPort + "/";
      assertEquals( "xyxy", app.call( TestService.class.getName(), "repeat", "xy", 2 ).result );
    }
    finally
    {
      tomcat.stop();
      tomcat.destroy();
      app.stop();
    }

    try
    {
      // A successful connect means the NIO server outlived the container, which fails the test;
      // the IOException is the expected outcome.
      new Socket( "localhost", nioPort ).close();
      fail( "the NIO server still listens" );
    }
    catch( IOException stopped )
    {
    }
  }
}
