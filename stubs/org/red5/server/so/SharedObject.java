package org.red5.server.so;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.red5.server.api.event.IEventListener;
import org.red5.server.api.persistence.IPersistenceStore;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Red5 0.9's SharedObject so the project's code can run here; not the real Red5. The
 * data of a shared object and its subscribers. When the outermost update ends, the connection that
 * made the changes gets the owner events and every other subscriber the changes, on channel 3.
 */
public class SharedObject
{
  protected static Logger log = LoggerFactory.getLogger( SharedObject.class );

  protected String name;
  protected ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
  protected IPersistenceStore storage;
  /**
   * For subclasses' background work; the stand-in sends on the caller's thread.
   */
  protected ExecutorService executor;
  protected AtomicInteger updateCounter = new AtomicInteger();
  protected boolean modified;
  protected long lastModified = -1;
  protected SharedObjectMessage ownerMessage;
  protected ConcurrentLinkedQueue<ISharedObjectEvent> syncEvents = new ConcurrentLinkedQueue<ISharedObjectEvent>();

  private final boolean persistent;
  private final Set<IEventListener> listeners = new CopyOnWriteArraySet<IEventListener>();
  private IEventListener source;
  private int version = 1;

  /**
   * The path is where Red5 would persist the object; the stand-in persists nothing.
   */
  public SharedObject( Map<String, Object> data, String name, String path, boolean persistent, IPersistenceStore storage )
  {
    attributes.putAll( data );
    this.name = name;
    this.persistent = persistent;
    this.storage = storage;
    ownerMessage = new SharedObjectMessage( name, 0, persistent );
  }

  public int getVersion()
  {
    return version;
  }

  public boolean isPersistentObject()
  {
    return persistent;
  }

  public Set<IEventListener> getListeners()
  {
    return listeners;
  }

  /**
   * A copy of the data.
   */
  public Map<String, Object> getAttributes()
  {
    return new HashMap<String, Object>( attributes );
  }

  /**
   * A changed value goes to the subscribers; the owner is told either way.
   */
  public boolean setAttribute( String key, Object value )
  {
    ownerMessage.addEvent( ISharedObjectEvent.Type.CLIENT_UPDATE_ATTRIBUTE, key, null );
    boolean changed = !value.equals( attributes.put( key, value ) );

    if( changed )
    {
      modified = true;
      syncEvents.add( new SharedObjectEvent( ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, key, value ) );
    }

    notifyModified();
    return changed;
  }

  /**
   * The new subscriber is sent the whole data (cleared first unless the object is persistent).
   */
  protected void register( IEventListener listener )
  {
    listeners.add( listener );
    ownerMessage.addEvent( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, null, null );

    if( !persistent )
      ownerMessage.addEvent( ISharedObjectEvent.Type.CLIENT_CLEAR_DATA, null, null );

    if( !attributes.isEmpty() )
      ownerMessage.addEvent( ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, null, getAttributes() );

    notifyModified();
  }

  protected void unregister( IEventListener listener )
  {
    listeners.remove( listener );
  }

  /**
   * Starts an update made by the listener's connection; changes are sent when the outermost ends.
   */
  public void beginUpdate( IEventListener listener )
  {
    source = listener;
    updateCounter.incrementAndGet();
  }

  public void endUpdate()
  {
    if( updateCounter.decrementAndGet() == 0 )
    {
      notifyModified();
      source = null;
    }
  }

  protected void notifyModified()
  {
    if( updateCounter.get() > 0 )
      return;

    if( modified )
    {
      modified = false;
      version++;
      lastModified = System.currentTimeMillis();
    }

    sendUpdates();
  }

  protected void sendUpdates()
  {
    if( !ownerMessage.getEvents().isEmpty() && source instanceof RTMPConnection )
      ( (RTMPConnection) source ).getChannel( 3 ).write( message( ownerMessage.getEvents() ) );

    ownerMessage.getEvents().clear();

    if( !syncEvents.isEmpty() )
      for( IEventListener listener : listeners )
        if( listener != source && listener instanceof RTMPConnection )
          ( (RTMPConnection) listener ).getChannel( 3 ).write( message( syncEvents ) );

    syncEvents.clear();
  }

  private SharedObjectMessage message( Collection<ISharedObjectEvent> events )
  {
    SharedObjectMessage message = new SharedObjectMessage( name, getVersion(), persistent );
    message.addEvents( events );
    return message;
  }
}
