package welmeto.messaging.v3;

import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

/**
 * The default, in-memory handler of a destination: a message goes to every subscriber of the
 * destination, pushed to push subscribers and stored by the destination's storage policy
 * ("message-storage-policy", MemoryStoragePolicy by default) for the others until they poll.
 */
public class MessagingServiceHandler implements IServiceHandler
{
  protected IDestination destination;
  private IMessageStoragePolicy storagePolicy;

  public void initialize( IDestination destination ) throws Exception
  {
    this.destination = destination;

    // Read once here, so a later change of the property takes effect only when initialize runs
    // again.
    String policyClass = destination.getProperty( "message-storage-policy" );

    if( policyClass == null )
      policyClass = MemoryStoragePolicy.class.getName();

    // The class name goes through the service registry mapping before the object is created.
    storagePolicy = (IMessageStoragePolicy) ObjectFactories.createServiceObject( ServiceRegistry.getMapping( policyClass ) );
  }

  /**
   * Keeps nothing on subscribe; only messages added after the subscriber is registered reach it.
   */
  public void handleSubscribe( Subscriber subscriber, CommandMessage message )
  {
  }

  public void handleUnsubscribe( Subscriber subscriber, CommandMessage message )
  {
    storagePolicy.removeSubscriber( subscriber );
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    // The policy returns raw messages; the subscriber applies its selectors and makes one copy per
    // client.
    return subscriber.filterMessages( storagePolicy.getMessages( subscriber ) );
  }

  /**
   * A message that is not a V3 message is kept as a PendingMessage with the given properties.
   */
  public void addMessage( Hashtable properties, Object message )
  {
    if( !( message instanceof V3Message ) )
      message = new PendingMessage( properties, message );

    // getSubscribers returns a copy, so subscribing or unsubscribing during delivery leaves this
    // loop undisturbed.
    for( Subscriber subscriber : SubscriptionsManager.getInstance().getSubscribers( destination.getName() ) )
      if( subscriber instanceof IDataPush )
        ( (IDataPush) subscriber ).deliverMessage( message );
      else
        storagePolicy.addMessage( subscriber, message );

    // Called once per message after storing, so held polls find it; it is called even when there
    // were no subscribers.
    LongPollingSubscriber.messageArrived();
  }
}
