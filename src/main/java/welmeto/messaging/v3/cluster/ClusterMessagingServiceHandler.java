/*
 * Adds cluster replication to the base messaging handler: after local handling, subscribe and
 * unsubscribe commands are sent to other members with ClusterInvoker.sendMessage, and published
 * messages with ClusterInvoker.republish. A "welmeto-republish-marker" entry is put in the message
 * headers, or in the property table for non-V3Message bodies, just for the duration of the send. A
 * message or table that already carries the marker is treated as replicated: the marker is
 * stripped and nothing is forwarded again.
 */
package welmeto.messaging.v3.cluster;

import java.util.Hashtable;

import welmeto.cluster.invoke.ClusterInvoker;
import welmeto.messaging.v3.MessagingServiceHandler;
import welmeto.messaging.v3.Subscriber;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;

/**
 * Extends <code>MessagingServiceHandler</code> allowing to link messages from all members of the cluster.
 */
public class ClusterMessagingServiceHandler extends MessagingServiceHandler
{
  public void handleSubscribe( Subscriber subscriber, CommandMessage message )
  {
    super.handleSubscribe( subscriber, message );

    replicateToCluster( message.headers, message, true );
  }

  public void handleUnsubscribe( Subscriber subscriber, CommandMessage message )
  {
    super.handleUnsubscribe( subscriber, message );

    // When no command message is supplied, one is built from the subscriber's selector, subtopic
    // and DSId, so the other members receive enough to remove the same subscription.
    if( message == null )
    {
      message = new CommandMessage();
      message.operation = CommandMessage.UNSUBSCRIBE_OPERATION;

      Hashtable headers = new Hashtable();
      headers.put( "DSSelector", subscriber.getStringSelector() );
      headers.put( "DSSubtopic", subscriber.getSubtopic() );
      headers.put( "DSId", subscriber.getDSId() );

      message.headers = headers;
    }

    replicateToCluster( message.headers, message, true );
  }

  public void addMessage( Hashtable properties, Object message )
  {
    super.addMessage( properties, message );

    // Messages for the destination named "DataService" are handled locally only and never
    // republished.
    if( destination.getName().equals( "DataService" ) )
      return;
    
    replicateToCluster( properties, message, false );
  }

  /**
   * The order matters. First a marked message is stripped and dropped, then the marker is added,
   * the message is sent, and the marker is removed again so the local object ends up without it.
   */
  private void replicateToCluster( Hashtable properties, Object message, boolean subscription )
  {
    if( removeLabel( properties, message ) )
      return;

    if( properties == null )
      properties = new Hashtable();

    addLabel( properties, message );

    if( subscription )
      ClusterInvoker.sendMessage( (V3Message)message );
    else
      ClusterInvoker.republish( properties, message, destination.getName() );

    removeLabel( properties, message );
  }

  /**
   * Returns true only when the marker was present, and removes it as a side effect. For V3Message
   * bodies the headers are checked; for anything else the property table is checked.
   */
  private boolean removeLabel( Hashtable properties, Object message )
  {
    if( message instanceof V3Message )
      return ( (V3Message)message ).headers.remove( "welmeto-republish-marker" ) != null;
    else
      return properties != null && properties.remove( "welmeto-republish-marker" ) != null;
  }

  private void addLabel( Hashtable properties, Object message )
  {
    if( message instanceof V3Message )
    {
      // Creates a headers table when there is none, so the marker can always be attached to a
      // V3Message.
      if( ( (V3Message)message ).headers == null )
        ( (V3Message)message ).headers = new Hashtable();

      ( (V3Message)message ).headers.put( "welmeto-republish-marker", " " );
    }
    else
    if( properties != null )
      properties.put( "welmeto-republish-marker", " " );
  }
}
