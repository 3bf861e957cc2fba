package welmeto.messaging.v3;

import welmeto.v3types.core.IDestination;

/**
 * A subscriber whose client polls for its messages.
 */
public class PollingSubscriber extends Subscriber
{
  /**
   * Adds nothing to Subscriber; its messages wait in the handler until getMessages takes them.
   */
  public PollingSubscriber( String selector, String subtopic, IDestination destination ) throws Exception
  {
    super( selector, subtopic, destination );
  }
}
