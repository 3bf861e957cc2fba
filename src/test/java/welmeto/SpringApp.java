package welmeto;

import java.io.File;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.v3types.V3Message;

/**
 * The web application with a Spring context (src/test/resources/welmeto/springapp over the shipped
 * one: Spring beans, Hibernate, service browsers, a Spring JMS destination) in embedded Jetty, and
 * the ActiveMQ broker its JMS beans connect to; called with WelmetoClient.
 */
public class SpringApp
{
  private static BrokerService broker;
  private static Server server;
  private static File webapp;
  public static String gateway;

  /**
   * What a call answered: the result, or the fault.
   */
  public static class Answer implements IResponder
  {
    public Object result;
    public Fault fault;

    public void responseHandler( Object adaptedObject )
    {
      result = ( (Object[]) adaptedObject )[ 0 ];
    }

    public void errorHandler( Fault fault )
    {
      this.fault = fault;
    }
  }

  public static void start() throws Exception
  {
    broker = new BrokerService();
    broker.setBrokerName( "welmeto-spring" );
    broker.setPersistent( false );
    broker.setUseJmx( false );
    broker.start();

    webapp = Files.createTempDirectory( "springapp" ).toFile();
    IO.copyDir( new File( "src/main/webapp" ), webapp );
    IO.copyDir( new File( "src/test/resources/welmeto/springapp" ), webapp );

    server = new Server( 0 );
    WebAppContext context = new WebAppContext( webapp.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();

    if( context.getUnavailableException() != null )
      throw new IllegalStateException( "the web application did not start", context.getUnavailableException() );

    gateway = "http://localhost:" + ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/welmeto.wo";
  }

  public static void stop() throws Exception
  {
    server.stop();
    broker.stop();
    IO.delete( webapp );
  }

  public static Answer call( String target, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( gateway ).invoke( target, method, args, answer );
    return answer;
  }

  public static Answer send( V3Message message ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( gateway ).sendMessage( message, answer );
    return answer;
  }
}
