package org.red5.server.so;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.red5.server.BasicScope;
import org.red5.server.api.IScope;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.persistence.IPersistenceStore;
import org.red5.server.api.so.ISharedObject;

/**
 * Stand-in for Red5 0.9's SharedObjectScope so the project's code can run here; not the real Red5.
 * The child scope through which a shared object is subscribed to and changed.
 */
public class SharedObjectScope extends BasicScope implements ISharedObject
{
  protected SharedObject so;

  private final ReentrantLock lock = new ReentrantLock();

  public SharedObjectScope( IScope parent, String name, boolean persistent, IPersistenceStore store )
  {
    super( parent, name );
    so = new SharedObject( attributes, name, getPath(), persistent, store );
  }

  /**
   * Subscribes the listener, which is sent the data (a client's connect request in Red5).
   */
  public void addEventListener( IEventListener listener )
  {
    so.beginUpdate( listener );

    try
    {
      so.register( listener );
    }
    finally
    {
      so.endUpdate();
    }
  }

  /**
   * Unsubscribes the listener; a transient object left without subscribers leaves its scope.
   */
  public void removeEventListener( IEventListener listener )
  {
    so.unregister( listener );

    if( !so.isPersistentObject() && so.getListeners().isEmpty() )
      getParent().removeChildScope( this );
  }

  public boolean setAttribute( String name, Object value )
  {
    return so.setAttribute( name, value );
  }

  public int getVersion()
  {
    return so.getVersion();
  }

  public Map<String, Object> getData()
  {
    return so.getAttributes();
  }

  public void lock()
  {
    lock.lock();
  }

  public void unlock()
  {
    lock.unlock();
  }
}
