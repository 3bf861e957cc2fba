/*
 * Starts an embedded ActiveMQ broker and then a TestWebApp whose JNDI context points at it. The
 * order matters because the vm URL with create=false only connects to a broker that already runs.
 * The test makes destinations through remoting calls to DestinationFactory and publishes to them
 * through WelmetoClient. It reads the JMS topic straight from the broker to see that a published
 * message arrives. stop shuts down the app before the broker and clears the JNDI properties set in
 * start.
 */
package welmeto.management.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.SpringApp;
import welmeto.TestWebApp;
import welmeto.TestWebApp.Answer;
import welmeto.client.WelmetoClient;

/**
 * An application makes, lists and removes run-time destinations by remoting calls to
 * DestinationFactory on the running web application; a JMS one is found in the web application's
 * JNDI context (an ActiveMQ broker the test starts; the topic name in WEB-INF/classes/jndi.properties).
 */
public class DestinationFactoryTest
{
  private static BrokerService broker;
  private static TestWebApp app;

  @BeforeClass
  public static void start() throws Exception
  {
    // The broker name matches the one in the vm URLs below.
    broker = SpringApp.startBroker( "welmeto-dynamic" );
    app = new TestWebApp();
    // Maps the JNDI name "orders" to the broker topic that the consumer below listens on.
    app.write( "WEB-INF/classes/jndi.properties", "topic.orders=welmeto.test.dynamic.orders\n" );
    // set here, as the jndi.properties of other jars on the test class path come first
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory" );
    // create=false stops the vm transport from starting a second embedded broker, so the app
    // connects to the one started above.
    System.setProperty( Context.PROVIDER_URL, "vm://welmeto-dynamic?create=false" );
    app.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.stop();
    broker.stop();
    System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
    System.clearProperty( Context.PROVIDER_URL );
  }

  private static Answer call( String method, Object... args ) throws Exception
  {
    return app.call( DestinationFactory.class.getName(), method, args );
  }

  private static Answer publish( String destination, Object payload ) throws Exception
  {
    Answer answer = new Answer();
    // The answer collects the result or the fault of the publish; a null fault is read as the
    // message being accepted.
    new WelmetoClient( app.gateway() ).publish( payload, null, null, answer, destination );
    return answer;
  }

  private static Set<Object> dynamicDestinations() throws Exception
  {
    Set<Object> names = new HashSet<Object>();

    // Each dynamic destination comes back as a map whose "name" entry holds its id.
    for( Object destination : (Object[]) call( "getDynamicDestinations" ).result )
      names.add( ( (Map) destination ).get( "name" ) );

    return names;
  }

  @Test
  public void applicationCreatesListsAndRemovesDestinations() throws Exception
  {
    assertEquals( "chat-room", call( "createMessagingDestination", "chat-room" ).result );
    // Set equality also proves that no other dynamic destination exists.
    assertEquals( new HashSet<Object>( Arrays.asList( "chat-room" ) ), dynamicDestinations() );
    assertNull( publish( "chat-room", "hello" ).fault );

    assertEquals( "orders", call( "createJMSMessagingDestination", "orders" ).result );
    Connection connection = new ActiveMQConnectionFactory( "vm://welmeto-dynamic?create=false" ).createConnection();
    connection.start();
    Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
    // The consumer is created before publishing, because a non-durable topic subscriber only gets
    // messages sent while it exists.
    MessageConsumer consumer = session.createConsumer( session.createTopic( "welmeto.test.dynamic.orders" ) );
    assertNull( publish( "orders", "order 1" ).fault );
    // receive waits up to 5000 ms for the message published through the app.
    assertEquals( "order 1", ( (ObjectMessage) consumer.receive( 5000 ) ).getObject() );
    connection.close();

    assertNull( call( "removeDestination", "chat-room" ).fault );
    assertNull( call( "removeDestination", "orders" ).fault );
    // After both removals the list is empty, and publishing to a removed destination gives a
    // fault.
    assertEquals( 0, dynamicDestinations().size() );
    assertNotNull( publish( "chat-room", "hello" ).fault );
  }
}
