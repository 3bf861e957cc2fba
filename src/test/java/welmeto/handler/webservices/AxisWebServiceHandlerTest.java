package welmeto.handler.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;

/**
 * Remoting calls whose target is the WSDL URL of a SOAP service, served by Axis on 127.0.0.1.
 */
public class AxisWebServiceHandlerTest
{
  private static Server soapServer;
  private static Server server;
  private static String gateway;
  private static String wsdl;

  /**
   * The SOAP service.
   */
  public static class Calc
  {
    public int divide( int a, int b )
    {
      return a / b;
    }
  }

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

  private static int port( Server server )
  {
    return ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort();
  }

  private static void write( File file, String text ) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
  }

  @BeforeClass
  public static void start() throws Exception
  {
    File soapRoot = new File( "target/test-soap" );
    IO.delete( soapRoot );
    write( new File( soapRoot, "WEB-INF/server-config.wsdd" ),
           "<deployment xmlns='http://xml.apache.org/axis/wsdd/' xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
           + "<handler name='URLMapper' type='java:org.apache.axis.handlers.http.URLMapper'/>"
           + "<service name='Calc' provider='java:RPC'><parameter name='className' value='" + Calc.class.getName() + "'/>"
           + "<parameter name='allowedMethods' value='divide'/></service>"
           + "<transport name='http'><requestFlow><handler type='URLMapper'/></requestFlow></transport></deployment>" );
    soapServer = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
    ServletContextHandler soap = new ServletContextHandler( ServletContextHandler.NO_SESSIONS );
    soap.setContextPath( "/axis" );
    soap.setResourceBase( soapRoot.getAbsolutePath() );
    soap.addServlet( AxisServlet.class, "/services/*" );
    soapServer.setHandler( soap );
    soapServer.start();
    wsdl = "http://127.0.0.1:" + port( soapServer ) + "/axis/services/Calc?wsdl";

    // the web application as the war lays it out, the Axis handler listed first in its configuration
    File webapp = new File( "target/test-webapp-wsd" );
    IO.delete( webapp );
    IO.copyDir( new File( "src/main/webapp" ), webapp );
    IO.copyDir( new File( "src/main/resources" ), new File( webapp, "WEB-INF/classes" ) );
    File config = new File( webapp, "WEB-INF/classes/welmeto-config.xml" );
    String handler = "<service%1$s>" + AxisWebServiceHandler.class.getName() + "</service%1$s><service%1$s>welmeto.handler.JavaObjectHandler";
    write( config, new String( Files.readAllBytes( config.toPath() ), StandardCharsets.UTF_8 )
                     .replace( "<serviceInvoker>welmeto.handler.JavaObjectHandler", String.format( handler, "Invoker" ) )
                     .replace( "<serviceInspector>welmeto.handler.JavaObjectHandler", String.format( handler, "Inspector" ) ) );

    server = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
    WebAppContext context = new WebAppContext( webapp.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();
    gateway = "http://127.0.0.1:" + port( server ) + "/welmeto/welmeto.wo";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    soapServer.stop();
  }

  private static Answer call( String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( gateway ).invoke( wsdl, method, args, answer );
    return answer;
  }

  @Test
  @SuppressWarnings( "unchecked" )
  public void callOnTheWsdlUrlInvokesTheServiceAndInspectionDescribesTheStub() throws Exception
  {
    assertEquals( 4, ( (Number) call( "divide", 12, 3 ).result ).intValue() );

    Answer answer = new Answer();
    new WelmetoClient( gateway ).invoke( wsdl, "any", new Object[ 0 ], Collections.singletonMap( "DescribeService", "true" ), null, answer );
    Map<String, Object> description = (Map<String, Object>) answer.result;
    assertEquals( wsdl, description.get( "address" ) );
    boolean described = false;
    for( Object function : (Object[]) description.get( "functions" ) )
      described |= "divide".equals( ( (Map<String, Object>) function ).get( "name" ) );
    assertTrue( described );
  }

  @Test
  public void soapFaultReachesTheClientAndOtherTargetsPassOn() throws Exception
  {
    Answer answer = call( "divide", 1, 0 );
    assertTrue( String.valueOf( answer.fault ), answer.fault.getMessage().contains( "/ by zero" ) );

    answer = new Answer();
    new WelmetoClient( gateway ).invoke( Calc.class.getName(), "divide", new Object[]{ 12, 3 }, answer );
    assertEquals( 4, ( (Number) answer.result ).intValue() );
  }
}
