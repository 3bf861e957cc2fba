package welmeto.messaging.v3.jms.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.SpringApp;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * M3: a Flex consumer and producer on a destination whose JMS queue, connection factory and
 * JmsTemplate are beans of the Spring context, on the ActiveMQ broker of the test.
 */
public class SpringJmsServiceHandlerTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    SpringApp.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    SpringApp.stop();
  }

  /**
   * Sends the message of the client "buyer" with the DSId; the acknowledgement.
   */
  private static V3Message send( V3Message message, String dsId, String destination ) throws Exception
  {
    message.destination = destination;
    message.clientId = "buyer";
    message.headers = new Hashtable();
    message.headers.put( "DSId", dsId );
    message.headers.put( "DSEndpoint", "my-polling-amf" );
    SpringApp.Answer answer = SpringApp.send( message );
    assertNull( answer.fault );
    return (V3Message) answer.result;
  }

  private static V3Message command( int operation, String dsId, String destination ) throws Exception
  {
    CommandMessage command = new CommandMessage();
    command.operation = operation;
    return send( command, dsId, destination );
  }

  @Test
  public void publishedMessageReachesTheSubscriberThroughTheQueue() throws Exception
  {
    String dsId = (String) command( CommandMessage.CLIENT_PING_OPERATION, "nil", null ).headers.get( "DSId" );
    command( CommandMessage.SUBSCRIBE_OPERATION, dsId, "spring-orders" );
    send( new AsyncMessage( new Object[]{ "order 1" } ), dsId, "spring-orders" );

    // the listener container hands the message to the subscriber when the broker delivers it
    V3Message reply = null;
    long deadline = System.currentTimeMillis() + 10000;

    while( !( reply instanceof CommandMessage ) && System.currentTimeMillis() < deadline )
      reply = command( CommandMessage.POLL_OPERATION, dsId, null );

    assertTrue( "no message reached the subscriber", reply instanceof CommandMessage );
    Object[] messages = (Object[]) reply.body.defaultAdapt();
    assertEquals( 1, messages.length );
    assertEquals( "order 1", ( (AsyncMessage) messages[ 0 ] ).body.defaultAdapt() );
  }
}
