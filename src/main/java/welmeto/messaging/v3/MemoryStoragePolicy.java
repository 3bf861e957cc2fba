/*
 * Queues messages per subscriber in memory. addMessage appends to the subscriber's list,
 * getMessages drains that list under its lock and then drops expired V3 messages, and
 * removeSubscriber discards the whole queue.
 */
package welmeto.messaging.v3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welmeto.v3types.V3Message;

/**
 * Keeps each subscriber's messages in memory; a message whose time to live has passed is dropped.
 */
public class MemoryStoragePolicy implements IMessageStoragePolicy
{
  private final Map<Subscriber, List<Object>> queues = new ConcurrentHashMap<Subscriber, List<Object>>();

  public void addMessage( Subscriber subscriber, Object message )
  {
    List<Object> queue = queues.get( subscriber );

    if( queue == null )
    {
      // putIfAbsent followed by a fresh read means two threads adding a first message at once end
      // up sharing, and locking, the same list.
      queues.putIfAbsent( subscriber, new ArrayList<Object>() );
      queue = queues.get( subscriber );
    }

    synchronized( queue )
    {
      queue.add( message );
    }
  }

  public List getMessages( Subscriber subscriber )
  {
    List<Object> queue = queues.get( subscriber );
    List<Object> messages = new ArrayList<Object>();

    if( queue == null )
      return messages;

    synchronized( queue )
    {
      messages.addAll( queue );
      queue.clear();
    }

    // Expiry is checked only at take time: a message with timestamp 1000 and timeToLive 500 is
    // dropped once now passes 1500; a timeToLive of 0 never expires, and non-V3 messages are
    // always kept.
    long now = System.currentTimeMillis();

    for( Iterator<Object> iterator = messages.iterator(); iterator.hasNext(); )
    {
      Object message = iterator.next();

      if( message instanceof V3Message && ( (V3Message) message ).timeToLive > 0
          && ( (V3Message) message ).timestamp + ( (V3Message) message ).timeToLive < now )
        iterator.remove();
    }

    return messages;
  }

  public void removeSubscriber( Subscriber subscriber )
  {
    queues.remove( subscriber );
  }
}
