package welmeto.messaging.v3.jms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.SpringApp;
import welmeto.client.WelmetoClient;
import welmeto.messaging.v3.FlexClient;
import welmeto.v3types.AsyncMessage;

/**
 * A Flex consumer and producer on a destination whose JMS queue, connection factory and
 * JmsTemplate are beans of the Spring context, on the ActiveMQ broker of the test.
 */
public class SpringJmsServiceHandlerTest
{
  @ClassRule
  public static SpringApp spring = new SpringApp();

  @Test
  public void publishedMessageReachesTheSubscriberThroughTheQueue() throws Exception
  {
    // With a gateway, the client's messages go over HTTP and a fault comes back as an error
    // message.
    FlexClient client = new FlexClient( "my-polling-amf", new WelmetoClient( spring.gateway() ) );
    String dsId = client.subscribe( "buyer", "spring-orders" );
    // FlexClient.message adds neither DSId nor DSEndpoint, so this message carries both itself,
    // and the clientId is set next.
    AsyncMessage message = FlexClient.message( "spring-orders", "order 1", "DSId", dsId, "DSEndpoint", "my-polling-amf" );
    message.clientId = "buyer";
    assertNull( spring.send( message ).fault );

    // the listener container hands the message to the subscriber when the broker delivers it
    assertEquals( Arrays.<Object>asList( "order 1" ), client.poll( dsId, "buyer", 1 ) );
  }
}
