package welmeto.messaging.v3;

import welmeto.v3types.V3Message;

/**
 * Decides per subscriber which messages it gets: each returns the message to deliver, or null to
 * drop it. One instance belongs to each subscriber.
 */
public interface IMessageSelector
{
  /**
   * Called once by the Subscriber constructor, before any message is processed.
   */
  void setOwnerSubscriber( Subscriber subscriber );

  /**
   * A message a client published.
   */
  Object processClientMessage( V3Message message, Subscriber subscriber );

  /**
   * A message from the server or a broker (a PendingMessage).
   */
  Object processServerMessage( Object message, Subscriber subscriber );
}
