package welmeto.management.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;

/**
 * M6: an application makes, lists and removes run-time destinations by remoting calls to
 * DestinationFactory on the running web application; a JMS one is found in the web application's
 * JNDI context (an ActiveMQ broker the test starts; the topic name in WEB-INF/classes/jndi.properties).
 */
public class DestinationFactoryTest
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static BrokerService broker;
  private static Server server;
  private static String url;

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
    broker = new BrokerService();
    broker.setBrokerName( "welmeto-dynamic" );
    broker.setPersistent( false );
    broker.setUseJmx( false );
    broker.start();
    broker.waitUntilStarted();

    File webapp = folder.newFolder( "webapp" );
    IO.copyDir( new File( "src/main/webapp" ), webapp );
    File classes = new File( webapp, "WEB-INF/classes" );
    classes.mkdirs();
    Files.write( new File( classes, "jndi.properties" ).toPath(), "topic.orders=welmeto.test.dynamic.orders\n".getBytes( "UTF-8" ) );
    // set here, as the jndi.properties of other jars on the test class path come first
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory" );
    System.setProperty( Context.PROVIDER_URL, "vm://welmeto-dynamic?create=false" );

    server = new Server( 0 );
    WebAppContext context = new WebAppContext( webapp.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();
    url = "http://localhost:" + ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/welmeto.wo";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    broker.stop();
    System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
    System.clearProperty( Context.PROVIDER_URL );
  }

  private static Answer call( String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( url ).invoke( DestinationFactory.class.getName(), method, args, answer );
    return answer;
  }

  private static Answer publish( String destination, Object payload ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( url ).publish( payload, null, null, answer, destination );
    return answer;
  }

  private static Set<Object> dynamicDestinations() throws Exception
  {
    Set<Object> names = new HashSet<Object>();

    for( Object destination : (Object[]) call( "getDynamicDestinations" ).result )
      names.add( ( (Map) destination ).get( "name" ) );

    return names;
  }

  @Test
  public void applicationCreatesListsAndRemovesDestinations() throws Exception
  {
    assertEquals( "chat-room", call( "createMessagingDestination", "chat-room" ).result );
    assertEquals( new HashSet<Object>( Arrays.asList( "chat-room" ) ), dynamicDestinations() );
    assertNull( publish( "chat-room", "hello" ).fault );

    assertEquals( "orders", call( "createJMSMessagingDestination", "orders" ).result );
    Connection connection = new ActiveMQConnectionFactory( "vm://welmeto-dynamic?create=false" ).createConnection();
    connection.start();
    Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
    MessageConsumer consumer = session.createConsumer( session.createTopic( "welmeto.test.dynamic.orders" ) );
    assertNull( publish( "orders", "order 1" ).fault );
    assertEquals( "order 1", ( (ObjectMessage) consumer.receive( 5000 ) ).getObject() );
    connection.close();

    assertNull( call( "removeDestination", "chat-room" ).fault );
    assertNull( call( "removeDestination", "orders" ).fault );
    assertEquals( 0, dynamicDestinations().size() );
    assertNotNull( publish( "chat-room", "hello" ).fault );
  }
}
