package welmeto.messaging.v3;

import welmeto.v3types.core.IDestination;

/**
 * A polling subscriber whose polls are held until a message arrives or its wait interval ends.
 * Handlers that store messages call messageArrived(); a held poll also looks again every
 * RECHECK_INTERVAL for handlers that don't.
 */
public class LongPollingSubscriber extends PollingSubscriber
{
  private static final long RECHECK_INTERVAL = 1000;
  /**
   * Shared by all subscribers: any stored message wakes every held poll, and each poll then looks
   * for its own messages.
   */
  private static final Object arrival = new Object();
  /**
   * Guarded by arrival. A poll compares counts, so a message arriving between its check and its
   * wait is not missed.
   */
  private static long arrivals;

  /**
   * In milliseconds; 20000 is 20 seconds.
   */
  private long waitInterval = 20000;

  public LongPollingSubscriber( String selector, String subtopic, IDestination destination ) throws Exception
  {
    super( selector, subtopic, destination );
  }

  public long getWaitInterval()
  {
    return waitInterval;
  }

  public void setWaitInterval( long waitInterval )
  {
    this.waitInterval = waitInterval;
  }

  /**
   * The count of messages stored so far; a poll reads it before it looks for messages.
   */
  public static long getArrivals()
  {
    synchronized( arrival )
    {
      return arrivals;
    }
  }

  public static void messageArrived()
  {
    synchronized( arrival )
    {
      arrivals++;
      arrival.notifyAll();
    }
  }

  /**
   * Waits up to timeout (at most RECHECK_INTERVAL) unless a message arrived since the count seen.
   */
  public static void waitForArrival( long seen, long timeout ) throws InterruptedException
  {
    synchronized( arrival )
    {
      // No wait when the count has moved. wait can also return early, so the caller looks for
      // messages again either way.
      if( arrivals == seen )
        arrival.wait( Math.min( timeout, RECHECK_INTERVAL ) );
    }
  }
}
