package org.red5.server.so;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.api.event.IEventListener;

/**
 * Stand-in for Red5 0.9's SharedObjectMessage so the project's code can run here; not the real
 * Red5. The events of one shared object at one version, as sent to a client or (serialized)
 * between cluster nodes.
 */
public class SharedObjectMessage implements Serializable
{
  private final String name;
  private final int version;
  private final ConcurrentLinkedQueue<ISharedObjectEvent> events = new ConcurrentLinkedQueue<ISharedObjectEvent>();

  /**
   * The stand-in carries the name, version and events; the source connection is not sent (as in
   * Red5) and no client here reads the persistence flag.
   */
  public SharedObjectMessage( IEventListener source, String name, int version, boolean persistent )
  {
    this( name, version, persistent );
  }

  public SharedObjectMessage( String name, int version, boolean persistent )
  {
    this.name = name;
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  public int getVersion()
  {
    return version;
  }

  public ConcurrentLinkedQueue<ISharedObjectEvent> getEvents()
  {
    return events;
  }

  public void addEvent( ISharedObjectEvent event )
  {
    events.add( event );
  }

  public void addEvent( ISharedObjectEvent.Type type, String key, Object value )
  {
    events.add( new SharedObjectEvent( type, key, value ) );
  }

  public void addEvents( Collection<? extends ISharedObjectEvent> events )
  {
    this.events.addAll( events );
  }

  public void clear()
  {
    events.clear();
  }
}
