package welmeto.management.messaging;

import java.util.LinkedList;

import welmeto.v3types.core.IMessageEventListener;

/**
 * Counts incoming and outgoing messages in buckets of INTERVAL; each bucket's timestamp is the
 * time of its first message.
 */
public class DestinationMessageListener implements IMessageEventListener
{

  private static final Long MESSAGE_LIFE_TIME = 3600000L; //1 hour

  private LinkedList<MessageCount> messageInTimeStamps = new LinkedList<MessageCount>();
  private LinkedList<MessageCount> messageOutTimeStamps = new LinkedList<MessageCount>();

  /**
   * Separate locks let receive and send counting proceed without blocking each other.
   */
  private Object inLockObject = new Object();
  private Object outLockObject = new Object();

  //maximum number of per-interval entries kept in a history list
  private final double MAX_HISTORY_SIZE = 10000d;


  /**
   * A message arrived at the destination, we need record this event for curent timestamp
   * @param clientId - optional, ignored
   * @param message - optional, ignored
   */
  public void messageReceived( String clientId, Object message )
  {
    synchronized( inLockObject )
    {
      addCurrentTimeTo( messageInTimeStamps );
    }
  }

  /**
   * A message was sent from the destination, we need record this event for curent timestamp
   * @param message - optional, ignored
   */
  public void messageSent( Object message )
  {
    synchronized( outLockObject )
    {
      addCurrentTimeTo( messageOutTimeStamps );
    }
  }
  
  /**
   * Count messages received by the destination after given time stamp
   * @param timeStamp - time stamp to count messages from
   * @return Message count received after given time stamp
   */
  public long getMessagesInFrom(Long timeStamp)
  {
    synchronized( inLockObject )
    {
      return getDataFrom( messageInTimeStamps, timeStamp );
    }
  }

  /**
   * Count messages sent from the destination after given time stamp
   * @param timeStamp - time stamp to count messages from
   * @return Message count sent after given time stamp
   */
  public long getMessagesOutFrom(Long timeStamp)
  {
    synchronized( outLockObject )
    {
      return getDataFrom( messageOutTimeStamps, timeStamp );
    }
  }

  /**
   * timeStamp is unboxed, so it must not be null. Only buckets whose start is strictly after
   * timeStamp count, and they count whole. For example, a bucket starting at 1000 holding 5
   * messages gives 0 for timeStamp 30000 and 5 for timeStamp 999.
   */
  private long getDataFrom( LinkedList<MessageCount> timeStamps, Long timeStamp )
  {
    long result = 0;
    for( MessageCount each : timeStamps )
    {
      if( each.timestamp > timeStamp )
      {
        result += (long)each.messageCount;
      }
    }
    return result;
  }

  private void addCurrentTimeTo( LinkedList<MessageCount> timeStamps )
  {
    long timestamp = System.currentTimeMillis();
    // A message joins the last bucket if it comes less than INTERVAL after that bucket's start.
    // With a bucket at 0, a message at 59999 joins it and one at 60000 opens a new bucket.
    MessageCount count = (timeStamps.size() == 0) ? null : timeStamps.getLast();
    if( (count != null) && ((timestamp - count.timestamp) < INTERVAL) )
    {
      count.messageCount++;
    }
    else
    {
      if( (count == null) || ((timestamp - count.timestamp) >= INTERVAL) )
      {
        count = new MessageCount();
        count.timestamp = timestamp;
        count.messageCount = 1;
        timeStamps.addLast( count );
      }
    }

    // Runs under the caller's lock for this list.
    trimToLifeTime( timeStamps, MESSAGE_LIFE_TIME );
  }

  /**
   * Removes the oldest entries while the history exceeds its size limit; lifeTime is not used
   */
  private void trimToLifeTime( LinkedList<MessageCount> timeStamps, Long lifeTime )
  {
    // At most 10000 buckets are kept; at one bucket per minute that covers about 6.9 days of
    // steady traffic.
    while( timeStamps.size() > MAX_HISTORY_SIZE )
    {
      timeStamps.removeFirst();
    }
  }


  /**
   * 60000 ms, one minute.
   */
  private static final long INTERVAL = 1 * 60 * 1000L;

  class MessageCount
  {
    long timestamp;
    int messageCount;
  }

}
