package welmeto.v3types.core;

import java.util.Hashtable;

import welmeto.management.messaging.DestinationMessageCountWatcher;

/**
 * The destinations of the server by name. A destination added here has its messages counted by
 * DestinationMessageCountWatcher until it is removed.
 */
public class DestinationManager
{
  private final Hashtable<String, IDestination> destinations = new Hashtable<String, IDestination>();

  public void addDestination( String name, IDestination destination )
  {
    IDestination previous = destinations.put( name, destination );

    // Replacing a name stops counting for the destination it held, so the watcher never keeps two
    // for one name.
    if( previous != null )
      DestinationMessageCountWatcher.getInstance().unregister( previous );

    DestinationMessageCountWatcher.getInstance().register( destination );
  }

  public IDestination removeDestination( String name )
  {
    IDestination destination = destinations.remove( name );

    if( destination != null )
      DestinationMessageCountWatcher.getInstance().unregister( destination );

    return destination;
  }

  public IDestination getDestination( String name )
  {
    // A message with no destination finds none, since a Hashtable refuses null keys.
    return name == null ? null : destinations.get( name );
  }

  /**
   * A copy of the table of destinations.
   */
  public Hashtable<String, IDestination> getDestinations()
  {
    // Callers get a copy, so they can remove destinations while iterating over it, as DataServices
    // does.
    return new Hashtable<String, IDestination>( destinations );
  }
}
