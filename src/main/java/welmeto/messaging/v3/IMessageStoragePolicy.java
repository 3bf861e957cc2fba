package welmeto.messaging.v3;

import java.util.List;

/**
 * Keeps the messages of a destination's subscribers until they poll.
 */
public interface IMessageStoragePolicy
{
  /**
   * Called once per message for each non-push subscriber of the destination.
   */
  void addMessage( Subscriber subscriber, Object message );

  /**
   * Takes the subscriber's messages: they are not returned again.
   */
  List getMessages( Subscriber subscriber );

  /**
   * Drops whatever is still kept for the subscriber; called on unsubscribe.
   */
  void removeSubscriber( Subscriber subscriber );
}
