package welmeto.handler.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import welmeto.TestWebApp;
import welmeto.TestWebApp.Answer;

/**
 * Remoting calls whose target is the WSDL URL of a SOAP service, served by Axis on 127.0.0.1.
 */
public class AxisWebServiceHandlerTest
{
  /**
   * %1$s is used twice. With "Invoker" it gives
   * "<serviceInvoker>…AxisWebServiceHandler</serviceInvoker><serviceInvoker>welmeto.handler.JavaObjectHandler".
   * That is the Axis entry followed by the same open JavaObjectHandler entry that the rule pairs
   * it with.
   */
  private static final String HANDLER = "<service%1$s>" + AxisWebServiceHandler.class.getName() + "</service%1$s><service%1$s>welmeto.handler.JavaObjectHandler";

  /**
   * The web application, the Axis handler listed first in its configuration.
   */
  @ClassRule
  public static TestWebApp app = new TestWebApp( "<serviceInvoker>welmeto.handler.JavaObjectHandler", String.format( HANDLER, "Invoker" ),
                                                 "<serviceInspector>welmeto.handler.JavaObjectHandler", String.format( HANDLER, "Inspector" ) );
  /**
   * Indexed by serve's server argument, so that stop can shut down both servers.
   */
  private static Server[] soapServers = new Server[ 2 ];
  private static String wsdl;
  private static String otherWsdl;

  /**
   * The SOAP service.
   */
  public static class Calc
  {
    /**
     * Integer division: 12 / 3 gives 4, and a zero b throws ArithmeticException with the message
     * "/ by zero".
     */
    public int divide( int a, int b )
    {
      return a / b;
    }
  }

  /**
   * Another class behind a service of the same address on another port.
   */
  public static class Square
  {
    public int square( int a )
    {
      return a * a;
    }
  }

  /**
   * Serves the class's method as the service Calc on a port of its own; the service's WSDL URL.
   */
  private static String serve( int server, Class<?> service, String method ) throws Exception
  {
    // Each server gets its own folder, target/test-soap0 or target/test-soap1. The folder is
    // deleted first so that a deployment file from an earlier run cannot be served.
    File soapRoot = new File( "target/test-soap" + server );
    IO.delete( soapRoot );
    File config = new File( soapRoot, "WEB-INF/server-config.wsdd" );
    config.getParentFile().mkdirs();
    // The WSDD deploys the class under the name Calc, allowing only the given method. URLMapper
    // maps the /services/Calc path to that service name.
    Files.write( config.toPath(), ( "<deployment xmlns='http://xml.apache.org/axis/wsdd/' xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
                                    + "<handler name='URLMapper' type='java:org.apache.axis.handlers.http.URLMapper'/>"
                                    + "<service name='Calc' provider='java:RPC'><parameter name='className' value='" + service.getName() + "'/>"
                                    + "<parameter name='allowedMethods' value='" + method + "'/></service>"
                                    + "<transport name='http'><requestFlow><handler type='URLMapper'/></requestFlow></transport></deployment>" )
                                  .getBytes( StandardCharsets.UTF_8 ) );
    // Port 0 lets the operating system choose a free port. The real port is read back from the
    // first connector when the URL is built.
    Server soapServer = soapServers[ server ] = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
    ServletContextHandler soap = new ServletContextHandler( ServletContextHandler.NO_SESSIONS );
    soap.setContextPath( "/axis" );
    soap.setResourceBase( soapRoot.getAbsolutePath() );
    soap.addServlet( AxisServlet.class, "/services/*" );
    soapServer.setHandler( soap );
    soapServer.start();
    return "http://127.0.0.1:" + ( (ServerConnector) soapServer.getConnectors()[ 0 ] ).getLocalPort() + "/axis/services/Calc?wsdl";
  }

  @BeforeClass
  public static void start() throws Exception
  {
    // Both services are named Calc, so only the port tells the two WSDL URLs apart.
    wsdl = serve( 0, Calc.class, "divide" );
    otherWsdl = serve( 1, Square.class, "square" );
  }

  @AfterClass
  public static void stop() throws Exception
  {
    for( Server soapServer : soapServers )
      soapServer.stop();
  }

  @Test
  @SuppressWarnings( "unchecked" )
  public void callOnTheWsdlUrlInvokesTheServiceAndInspectionDescribesTheStub() throws Exception
  {
    assertEquals( 4, ( (Number) app.call( wsdl, "divide", 12, 3 ).result ).intValue() );
    // an address that differs in the port only has stubs of its own
    assertEquals( 16, ( (Number) app.call( otherWsdl, "square", 4 ).result ).intValue() );

    Map<String, Object> description = app.describe( wsdl );
    assertEquals( wsdl, description.get( "address" ) );
    boolean described = false;
    // ORs a match over every described function, so "divide" may appear at any position.
    for( Object function : (Object[]) description.get( "functions" ) )
      described |= "divide".equals( ( (Map<String, Object>) function ).get( "name" ) );
    assertTrue( described );
  }

  @Test
  public void soapFaultReachesTheClientAndOtherTargetsPassOn() throws Exception
  {
    Answer answer = app.call( wsdl, "divide", 1, 0 );
    // 1 / 0 fails inside Calc. The fault must carry the text of the server-side
    // ArithmeticException. The fault's string is given as the assertion message so that an
    // unexpected fault is shown.
    assertTrue( String.valueOf( answer.fault ), answer.fault.getMessage().contains( "/ by zero" ) );

    // A plain class name is not a WSDL URL. The Axis handler lets the call go on, and the Java
    // object handler computes 12 / 3 = 4.
    assertEquals( 4, ( (Number) app.call( Calc.class.getName(), "divide", 12, 3 ).result ).intValue() );
  }
}
