/*
 * Holds only string constants, such as the publish-uri and subscribe-uri names; the private
 * constructor means the class is never instantiated.
 */
package welmeto.messaging.v3.zmq;

public class ZMQConstants
{
  public static final String ZMQ = "zmq";
  public static final String PORT = "port";
  public static final String PROTOCOL = "protocol";

  public static final String PUBLISHURI = "publish-uri";
  public static final String SUBSCRIBEURI = "subscribe-uri";
  public static final String SERIALIZER = "serializer";
  public static final String MESSAGE_FACTORY = "message-factory";
  
  public static final String TYPE = "type";
  
  public static final String TOPIC = "topic";
  public static final String QUEUE = "queue";

  private ZMQConstants()
  {
  }
}
