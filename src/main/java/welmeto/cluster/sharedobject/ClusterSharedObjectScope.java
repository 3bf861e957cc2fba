/*
 * A shared object scope whose object is a ClusterSharedObject built over the scope's own attribute
 * map, so cluster updates land in that map; the object stops listening to the cluster once the
 * scope's last listener is removed.
 */
package welmeto.cluster.sharedobject;

import org.red5.server.api.IScope;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.persistence.IPersistenceStore;
import org.red5.server.so.SharedObjectScope;

public class ClusterSharedObjectScope extends SharedObjectScope
{

  public ClusterSharedObjectScope( IScope parent, String name, boolean persistent, IPersistenceStore persistence )
  {
    super( parent, name, persistent, persistence );
    so = new ClusterSharedObject( attributes, name, getPath(), persistent, persistence, this );
  }

  public void removeEventListener( IEventListener listener )
  {
    // Removing the last listener also stops this object receiving cluster events.
    super.removeEventListener( listener );
    if( so.getListeners().isEmpty() )
      ( (ClusterSharedObject) so ).removeSubscriptionToClusterEvents();
  }
}
