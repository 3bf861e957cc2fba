package welmeto;

import org.apache.activemq.broker.BrokerService;

/**
 * The web application with a Spring context (src/test/resources/welmeto/springapp over the shipped
 * one: Spring beans, Hibernate, service browsers, a Spring JMS destination), and the ActiveMQ
 * broker its JMS beans connect to.
 */
public class SpringApp extends TestWebApp
{
  private BrokerService broker;

  /**
   * An ActiveMQ broker in this JVM (vm://name), without persistence and JMX, started.
   */
  public static BrokerService startBroker( String name ) throws Exception
  {
    BrokerService broker = new BrokerService();
    broker.setBrokerName( name );
    broker.setPersistent( false );
    broker.setUseJmx( false );
    broker.start();
    // Returns only once the broker is up, so the JMS beans can connect while the web application
    // starts.
    broker.waitUntilStarted();
    return broker;
  }

  @Override
  public TestWebApp start() throws Exception
  {
    // The broker starts before the web application, whose JMS beans connect to it as the Spring
    // context starts.
    broker = startBroker( "welmeto-spring" );
    // The overlay has to be in the folder before super.start reads it.
    overlay( "src/test/resources/welmeto/springapp" );
    return super.start();
  }

  @Override
  public void stop() throws Exception
  {
    super.stop();
    // The broker stops after the server, so the JMS beans do not lose it while they shut down.
    broker.stop();
  }
}
