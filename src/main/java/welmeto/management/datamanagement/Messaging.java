/*
 * Publishes a message to one fixed messaging destination, tagged with a subtopic built from a
 * model name and an action name.
 */
package welmeto.management.datamanagement;

import java.util.Hashtable;

import welmeto.config.ORBConfig;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.util.UUID;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.core.DestinationManager;

public class Messaging
{
  public static final String DESTINATION_NAME = "WdmfMessagingDestination";

  public static void send( String model, String action, Object message )
  {
    AsyncMessage msg = new AsyncMessage();

    msg.body = new BodyHolder();
    // The payload becomes the only element of the body array.
    msg.body.body = new Object[] { message };
    msg.destination = DESTINATION_NAME;
    msg.headers = new Hashtable<>();
    // The subtopic joins model and action with a hyphen, so 'Order' and 'update' give
    // 'Order-update'.
    msg.headers.put( "DSSubtopic", model + "-" + action );
    msg.messageId = new UUID().getKey();

    getDestination().getServiceHandler().addMessage( null, msg );
  }

  private static MessagingDestination getDestination()
  {
    DestinationManager destMgr = ORBConfig.getORBConfig().getDataServices().getDestinationManager();
    // Looked up on every send; the cast expects the destination to be registered as a
    // MessagingDestination.
    MessagingDestination destination = (MessagingDestination) destMgr.getDestination( DESTINATION_NAME );

    return destination;
  }
}
