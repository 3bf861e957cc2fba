/*
 * Registers subscribers in one shared instance, mapping each destination name to a copy-on-write
 * list. Callers can therefore iterate the snapshots that lookups return while others subscribe or
 * unsubscribe. Lookups by class or by DSId scan every destination's list.
 */
package welmeto.messaging.v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The subscribers of every destination, by destination name; each subscriber belongs to the client
 * (DSId) that subscribed it.
 */
public class SubscriptionsManager
{
  private static final SubscriptionsManager instance = new SubscriptionsManager();

  private final Map<String, List<Subscriber>> subscribers = new ConcurrentHashMap<String, List<Subscriber>>();

  public static SubscriptionsManager getInstance()
  {
    return instance;
  }

  public void addSubscriber( String dsId, String destinationName, Subscriber subscriber )
  {
    // The DSId is stored on the subscriber itself, and getSubscribersByDSId later finds it by
    // reading that value back.
    subscriber.setDSId( dsId );

    List<Subscriber> list = subscribers.get( destinationName );

    if( list == null )
    {
      // putIfAbsent followed by a fresh read means the first two subscribers of one destination
      // land in the same list.
      subscribers.putIfAbsent( destinationName, new CopyOnWriteArrayList<Subscriber>() );
      list = subscribers.get( destinationName );
    }

    list.add( subscriber );
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    // The subscriber is removed from every destination's list because the destination name is not
    // given here; lists left empty stay in the map.
    for( List<Subscriber> list : subscribers.values() )
      list.remove( subscriber );
  }

  public List<Subscriber> getSubscribers( String destinationName )
  {
    List<Subscriber> list = destinationName == null ? null : subscribers.get( destinationName );
    // A null or unknown name gives an empty list; otherwise the result is a copy, so changing it
    // does not change the registry.
    return list == null ? Collections.<Subscriber>emptyList() : new ArrayList<Subscriber>( list );
  }

  public int getSubscriberCount( String destinationName )
  {
    return getSubscribers( destinationName ).size();
  }

  public <T extends Subscriber> List<T> getSubscribers( Class<T> subscriberClass )
  {
    List<T> result = new ArrayList<T>();

    for( List<Subscriber> list : subscribers.values() )
      for( Subscriber subscriber : list )
        if( subscriberClass.isInstance( subscriber ) )
          result.add( subscriberClass.cast( subscriber ) );

    return result;
  }

  /**
   * The subscribers of a client, on every destination.
   */
  public List<Subscriber> getSubscribersByDSId( String dsId )
  {
    List<Subscriber> result = new ArrayList<Subscriber>();

    // Subscriber.class matches every subscriber; Objects.equals lets a null dsId match the
    // subscribers that have none.
    for( Subscriber subscriber : getSubscribers( Subscriber.class ) )
      if( Objects.equals( subscriber.getDSId(), dsId ) )
        result.add( subscriber );

    return result;
  }

  /**
   * A subscriber of the client with the given DSId, or null.
   */
  public Subscriber getSubscriber( String dsId )
  {
    List<Subscriber> list = getSubscribersByDSId( dsId );
    // When a client has several subscribers, which one comes first depends on the map's iteration
    // order.
    return list.isEmpty() ? null : list.get( 0 );
  }
}
