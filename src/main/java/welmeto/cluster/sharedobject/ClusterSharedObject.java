/*
 * Keeps a Red5 shared object in step across cluster members through a Hazelcast topic named after
 * its path, with a cluster-wide atomic counter as its version. On creation it waits in the
 * background for Hazelcast, subscribes, and asks the cluster for the current state. An initialized
 * member answers with its full attribute map; if none has answered after 20 seconds, the object
 * starts from its local state. Until then, changes are buffered for replay. Afterwards,
 * notifyModified publishes local changes, and onMessage applies incoming ones under the scope lock
 * and forwards them to RTMP clients.
 */
package welmeto.cluster.sharedobject;

import com.hazelcast.core.AtomicNumber;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.event.IEventListener;
import org.red5.server.api.persistence.IPersistenceStore;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObject;
import org.red5.server.so.SharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;

import welmeto.cluster.Cluster;

public class ClusterSharedObject extends SharedObject implements MessageListener<SharedObjectMessage>
{
  /**
   * Event key that marks both the initialization request and the snapshot answer, so they can be
   * told apart from ordinary attribute events.
   */
  public static final String INITIALIZATION_COMMAND = "thisIsSOInitializationCommand";

  private ITopic<SharedObjectMessage> soEvents;
  private String fullName;
  private AtomicNumber clusterVersion;
  private final boolean debugSO = false;
  private int localVersion = -1;
  private volatile boolean initialized = false;
  /**
   * Holds events until initialization: local changes at first, but only cluster events once any
   * cluster event has arrived.
   */
  private LinkedList<ISharedObjectEvent> preinitializationEvents = new LinkedList<ISharedObjectEvent>();
  private volatile boolean preinitializationEventsFromCluster = false;
  private ClusterSharedObjectScope scope;

  public ClusterSharedObject( ConcurrentMap<String, Object> attributes, final String name, String path,
                              final boolean persistent, IPersistenceStore storage, ClusterSharedObjectScope scope )
  {
    super( attributes, name, path, persistent, storage );
    this.scope = scope;
    fullName = path + "/" + name;

    // Worker pool used for the startup request and for writing messages to client channels off the
    // calling thread.
    executor = Executors.newCachedThreadPool();
    this.storage = null;

    executor.submit( new Runnable()
    {
      @Override
      public void run()
      {
        Cluster.waitForHazelcastToStart();
        sendInitRequest( name, persistent );
      }
    } );
  }

  private void sendInitRequest( final String name, final boolean persistent )
  {
    // Subscribing before publishing the request lets answers to it reach this listener.
    soEvents = Hazelcast.getTopic( "welmetoClusterSharedObjectsEvents/" + fullName );
    soEvents.addMessageListener( this );
    clusterVersion = Hazelcast.getAtomicNumber( fullName + "_version" );
    // Version -1 and the INITIALIZATION_COMMAND key mark a request; initialized members answer it
    // in processLocally, while uninitialized ones, this one included, ignore it.
    SharedObjectMessage initMessage = new SharedObjectMessage( null, name, -1, isPersistentObject() );
    initMessage.addEvent( new SharedObjectEvent( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, INITIALIZATION_COMMAND, null ) );
    soEvents.publish( initMessage );

    // if no cluster member answers the initialization request, initialize with the local state
    ScheduledExecutorService initTimer = Executors.newSingleThreadScheduledExecutor();
    initTimer.schedule( new Runnable()
    {
      public void run()
      {
        if( !initialized )
        {
          // Checked again under the object lock that processLocally also holds, so a snapshot
          // applied meanwhile in updateUninitializedSO is not followed by a second initialization
          // here.
          synchronized( ClusterSharedObject.this )
          {
            if( !initialized )
            {
                initialized = true;
                SharedObjectMessage syncMessage = new SharedObjectMessage( name, 0, persistent );
                syncMessage.addEvent( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, null, null );
                syncMessage.addEvents( (List<ISharedObjectEvent>) preinitializationEvents );
                sendSOMessageToListeners( syncMessage );
                preinitializationEvents.clear();
            }
          }
        }
      }
    }, 20000, TimeUnit.MILLISECONDS );
    initTimer.shutdown();
  }

  public int getVersion()
  {
    // Before sendInitRequest has run there is no cluster counter, so the version reads 0.
    if( clusterVersion == null )
      return 0;
    else
      return (int) clusterVersion.get();
  }

  protected void notifyModified()
  {
    // While the update counter is above zero, the pending events stay queued in syncEvents for a
    // later call.
    if( updateCounter.get() > 0 )
      return;

    // Copied because the shared queues are cleared before or while the events are published.
    ConcurrentLinkedQueue<ISharedObjectEvent> events = new ConcurrentLinkedQueue<ISharedObjectEvent>();

    for(ISharedObjectEvent event:syncEvents)
      events.add( event );

    if( !initialized )
    {
      if( !preinitializationEventsFromCluster )
        preinitializationEvents.addAll( events );

      ownerMessage.getEvents().clear();
      syncEvents.clear();
      modified = false;
      return;
    }

    // Each change raises the cluster-wide counter; for example, two members modifying once each
    // move it from 4 to 6, and the published message carries the new value.
    localVersion = getVersion();
    if( modified )
    {
      localVersion = (int) clusterVersion.incrementAndGet();
      lastModified = System.currentTimeMillis();
    }

    // An initial-data event at the head of the owner's queue means the owner is being given its
    // starting state, which goes through sendUpdates instead of the cluster.
    ISharedObjectEvent event = ownerMessage.getEvents().peek();
    if( event != null && event.getType().equals( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA ) )
    {
      syncEvents.clear();
      sendUpdates();
    }
    else
    {
      publishSOEventsToCluster( events );
    }

    ownerMessage.getEvents().clear();
    syncEvents.clear();
    modified = false;
  }

  public void onMessage( Message<SharedObjectMessage> message )
  {
    scope.lock();
    try
    {
      SharedObjectMessage syncMessage = message.getMessageObject();
      // True means the message was used up internally (buffered, or an initialization request or
      // answer already dealt with) and must not reach clients.
      if( processLocally( syncMessage, syncMessage.getEvents() ) )
        return;

      sendSOMessageToListeners( syncMessage );
      localVersion = syncMessage.getVersion();
    }
    finally
    {
      scope.unlock();
    }
  }

  private void sendSOMessageToListeners( final SharedObjectMessage syncMessage )
  {
    if( !syncMessage.getEvents().isEmpty() )
    {
      Set<IEventListener> listeners = getListeners();

      for( final IEventListener listener:listeners )
      {
        if( listener instanceof RTMPConnection )
        {
            // Only RTMP connections get the message, written to channel 3 on the executor so the
            // caller holding the scope lock does not wait on the write.
            final Channel channel = ( (RTMPConnection) listener ).getChannel( 3 );
            Runnable worker = new Runnable()
            {
              public void run()
              {
                  log.debug( "Send to {}", channel );
                  channel.write( syncMessage );
              }
            };
            executor.execute( worker );
        }
        else
        {
            log.warn( "Can't send sync syncMessage to unknown connection {}", listener );
        }
      }
    }
  }

  private synchronized boolean processLocally( SharedObjectMessage syncMessage, Collection<ISharedObjectEvent> events )
  {
    if( !initialized )
    {
      ISharedObjectEvent evt = syncMessage.getEvents().peek();

      // A request from a starting member, including this one, cannot be answered before this
      // object has its own state.
      if( evt.getType().equals( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA )
              && isInitializationRelatedEvent( evt ) )
        return true;

      // Ordinary cluster events that arrive before the snapshot replace any locally buffered
      // events and are kept for replay; the snapshot answer falls through to the loop.
      if( !isInitializationRelatedEvent( evt ) )
      {
        if( !preinitializationEventsFromCluster )
        {
          preinitializationEventsFromCluster = true;
          preinitializationEvents.clear();
        }
        preinitializationEvents.addAll( syncMessage.getEvents() );
        return true;
      }
    }

    for( ISharedObjectEvent event : events )
    {
    	switch( event.getType() )
      {
      case CLIENT_INITIAL_DATA:
        if( initialized && isInitializationRelatedEvent( event ) )
        {
          // The reply carries the full attribute map, this object's version and the
          // INITIALIZATION_COMMAND key, so the requester applies it as a snapshot.
          SharedObjectMessage msg = new SharedObjectMessage( null, name, localVersion, isPersistentObject() );
          msg.addEvent( new SharedObjectEvent( ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, INITIALIZATION_COMMAND, getAttributes() ) );
          soEvents.publish( msg );
          return true;
        }
        break;
      case CLIENT_CLEAR_DATA:
        attributes.clear();
        break;
      case CLIENT_DELETE_DATA:
      case CLIENT_DELETE_ATTRIBUTE:
        attributes.remove( event.getKey() );
        break;
      case CLIENT_SEND_MESSAGE:
        break;
      case CLIENT_UPDATE_DATA:
        if( initialized )
        {
            // Answers from further members, and this member's own answer, are ignored once
            // initialized.
            if( isInitializationRelatedEvent( event ) )
              return true;

            attributes.put( event.getKey(), event.getValue() );
        }
        else
        {
          updateUninitializedSO( event, syncMessage );
        }
        break;
      case CLIENT_UPDATE_ATTRIBUTE:
        attributes.put( event.getKey(), event.getValue() );
        break;
      default:
        log.warn( "Unknown SO event: {}", event.getType() );
        break;
    }
    }

    return false;
  }

  private void updateUninitializedSO( ISharedObjectEvent event, SharedObjectMessage syncMessage )
  {
    if( isInitializationRelatedEvent( event ) )
      attributes.putAll( (Map) event.getValue() );
    else
      attributes.put( event.getKey(), event.getValue() );
    if( isInitializationRelatedEvent( event ) )
    {
      // Setting initialized first lets the recursive processLocally apply the buffered events
      // directly. For example, with buffered [set y=2] and snapshot {x:1}, the message becomes
      // [initial data, update {x:1}, set y=2] for onMessage to forward.
      initialized = true;
      processLocally( syncMessage, preinitializationEvents );
      ConcurrentLinkedQueue<ISharedObjectEvent> newEvents = new ConcurrentLinkedQueue<ISharedObjectEvent>();
      newEvents.add( new SharedObjectEvent( ISharedObjectEvent.Type.CLIENT_INITIAL_DATA, null, null ) );
      ISharedObjectEvent updateDataEvent = new SharedObjectEvent( event.getType(), null, event.getValue() );
      newEvents.add( updateDataEvent );
      newEvents.addAll( preinitializationEvents );

      syncMessage.clear();
      syncMessage.addEvents( newEvents );
      preinitializationEvents.clear();
    }
  }


  private boolean isInitializationRelatedEvent( ISharedObjectEvent event )
  {
    return ( event.getKey() != null && event.getKey().equals( INITIALIZATION_COMMAND ) );
  }

  private void publishSOEventsToCluster( ConcurrentLinkedQueue<ISharedObjectEvent> events )
  {
    SharedObjectMessage syncMessage = new SharedObjectMessage( null, name, localVersion, isPersistentObject() );
    syncMessage.addEvents( events );
    if( events.size() > 0 )
    {
      soEvents.publish( syncMessage );
    }
  }

  public void removeSubscriptionToClusterEvents()
  {
    soEvents.removeMessageListener( this );
  }
}
