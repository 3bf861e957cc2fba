package welmeto.v3types.core;

import java.util.Hashtable;

/**
 * The destinations and service adapters of the current configuration. Each build of the
 * configuration makes a new one, which replaces (and empties) the previous one.
 */
public class DataServices
{
  private static DataServices current;

  private final DestinationManager destinationManager = new DestinationManager();
  private final Hashtable<String, IAdapter> adapters = new Hashtable<String, IAdapter>();
  private String defaultAdapterId;

  public DataServices()
  {
    // The class lock is shared with getInstance, so a reader gets either the old instance or the
    // new one.
    synchronized( DataServices.class )
    {
      // The previous configuration's destinations are removed, so the count watcher lets go of
      // them.
      if( current != null )
        for( String name : current.destinationManager.getDestinations().keySet() )
          current.destinationManager.removeDestination( name );

      current = this;
    }
  }

  /**
   * The current instance, for the request path.
   */
  public static synchronized DataServices getInstance()
  {
    // Before any configuration is built, the first call makes an empty instance.
    return current == null ? new DataServices() : current;
  }

  public DestinationManager getDestinationManager()
  {
    return destinationManager;
  }

  public void _addAdapter( String id, IAdapter adapter, boolean isDefault )
  {
    adapters.put( id, adapter );

    if( isDefault )
      defaultAdapterId = id;
  }
}
