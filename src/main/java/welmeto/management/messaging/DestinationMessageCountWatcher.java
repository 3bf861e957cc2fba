/*
 * Keeps one process-wide registry that maps destination names to message listeners, so counts of
 * messages in and out since a given time can be looked up by destination id. register hooks a
 * DestinationMessageListener to a destination's message events, and unregister detaches it;
 * queries for names never registered return 0.
 */
package welmeto.management.messaging;

import java.util.HashMap;
import java.util.Map;

import welmeto.messaging.v3.MessagingDestination;
import welmeto.v3types.core.IDestination;

public class DestinationMessageCountWatcher
{
  private static DestinationMessageCountWatcher _self = new DestinationMessageCountWatcher();
  private Map<String, DestinationMessageListener> messageListeners = new HashMap<String, DestinationMessageListener>();

  public static DestinationMessageCountWatcher getInstance()
  {
    return _self;
  }

  private DestinationMessageCountWatcher() { }

  public void register( IDestination destination )
  {
    // Only messaging destinations are tracked, and registering the same name again keeps the first
    // listener instead of adding a second.
    if( !(destination instanceof MessagingDestination)
            || messageListeners.containsKey( destination.getName() ) )
      return;

    DestinationMessageListener listener = new DestinationMessageListener();
    destination.addMessageEventListener( listener );
    messageListeners.put( destination.getName(), listener );
  }

  public void unregister( IDestination destination )
  {
    if( !(destination instanceof MessagingDestination)
            || !messageListeners.containsKey( destination.getName() ) )
      return;

    DestinationMessageListener listener = messageListeners.get( destination.getName() );
    destination.removeMessageEventListener( listener );
    messageListeners.remove( destination.getName() );
  }

  /**
   * Zero is returned both for unknown ids and for registered destinations with no traffic after
   * the time stamp.
   */
  public long getDestinationMessagesInFrom( String destinationId, Long timeStamp )
  {
    if( messageListeners.containsKey( destinationId ) )
      return messageListeners.get( destinationId ).getMessagesInFrom( timeStamp );
    else
      return 0;
  }

  public long getDestinationMessagesOutFrom( String destinationId, Long timeStamp )
  {
    if( messageListeners.containsKey( destinationId ) )
      return messageListeners.get( destinationId ).getMessagesOutFrom( timeStamp );
    else
      return 0;
  }
}
