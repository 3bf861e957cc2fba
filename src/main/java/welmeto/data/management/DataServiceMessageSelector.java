/*
 * Filters data-service messages so that the client which made a change does not get its own change
 * back. Client messages pass through unchanged.
 */
package welmeto.data.management;

import welmeto.messaging.v3.IMessageSelector;
import welmeto.messaging.v3.PendingMessage;
import welmeto.messaging.v3.Subscriber;
import welmeto.v3types.V3Message;

public class DataServiceMessageSelector implements IMessageSelector
{
  private Subscriber subscriber;

  public void setOwnerSubscriber( Subscriber subscriber )
  {
    this.subscriber = subscriber;
  }

  public Object processClientMessage( V3Message message, Subscriber subscriber )
  {
    return message;
  }

  public Object processServerMessage( Object message, Subscriber subscriber )
  {
    PendingMessage pendingMessage = (PendingMessage) message;
    // Expects every server message to carry a non-null "clientid" property; a missing one makes
    // toString throw.
    String clientId = pendingMessage.getProperties().get( "clientid" ).toString();

    // Messages from other clients are delivered, and returning null drops the message when this
    // subscriber owns the originating id.
    if( !subscriber.getClientIDs().contains( clientId ) )
      return pendingMessage;

    return null;
  }
}
