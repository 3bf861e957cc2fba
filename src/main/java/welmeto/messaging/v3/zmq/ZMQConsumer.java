/*
 * Fans messages from one ZeroMQ receiving thread per destination out to the consumers attached to
 * it. A static map keeps the thread for each destination. getConsumer starts a thread with a
 * socket from the destination's newSocket when none is running, then attaches a new consumer.
 * stopConsuming detaches a consumer and, for the last one, cancels and joins the thread. Each
 * consumer either forwards messages at once to an IDataPush on the receiving thread or buffers
 * them until getMessages takes the batch.
 */
package welmeto.messaging.v3.zmq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

import welmeto.messaging.v3.IDataPush;
import welmeto.util.io.ISerializer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ZMQConsumer
{
  /**
   * Guarded by its own monitor; an entry may hold a terminated thread until it is replaced.
   */
  private static final HashMap<AbstractDestination, ConsumingThread> destinationConsumers = new HashMap<AbstractDestination, ConsumingThread>();

  public static ZMQConsumer getConsumer(AbstractDestination destination, IDataPush subscriber)
  {
    ConsumingThread consumingThread;
    ZMQConsumer consumer;

    synchronized (destinationConsumers)
    {
      consumingThread = destinationConsumers.get(destination);

      // A terminated thread is replaced rather than reused, since a Thread cannot be started
      // twice.
      if (consumingThread == null || consumingThread.getState() == Thread.State.TERMINATED)
      {
        ZMQ.Socket socket = destination.newSocket();
        consumingThread = new ConsumingThread(socket, destination);
        consumingThread.start();

        destinationConsumers.put(destination, consumingThread);
      }

	  // Consumers are attached under the map lock; the thread may already be receiving before this
	  // consumer joins, so earlier messages are not seen.
	  consumer = new ZMQConsumer( destination, consumingThread, subscriber );
      consumingThread.addConsumer(consumer);
    }

    return consumer;
  }

  public static ZMQConsumer getConsumer(AbstractDestination destination)
  {
    return getConsumer( destination, null );
  }

  public static void stopConsuming(ZMQConsumer consumer)
  {
    // Clearing the flag first makes the receiving thread drop anything it hands to this consumer
    // from now on.
    consumer.stopConsuming();

    ConsumingThread consumingThread = consumer.getConsumingThread();
    boolean last;

    synchronized (destinationConsumers)
    {
      consumingThread.removeConsumer(consumer);
      last = !consumingThread.hasConsumers();

      if (last)
      {
        // Cancelling clears a flag; the thread sees it within its receive timeout and closes its
        // socket. Waiting for that keeps the socket from taking the next subscriber's messages.
        consumingThread.cancel();
        // Removed only if the map still points to this thread, so an entry for a newer thread is
        // left in place.
        if (destinationConsumers.get(consumer.getDestination()) == consumingThread)
          destinationConsumers.remove(consumer.getDestination());
      }
    }

    if (last)
    {
      try
      {
        // Joined outside the map lock so other getConsumer and stopConsuming calls are not held up
        // while the thread reaches its next receive timeout.
        consumingThread.join();
      }
      catch (InterruptedException exception)
      {
        // Restores the interrupt flag instead of dropping it; the thread may still be closing its
        // socket.
        Thread.currentThread().interrupt();
      }
    }
  }


  private final Object LOCK = new Object();

  private LinkedList<Object> messages;
  private IDataPush subscriber;
  private final ConsumingThread consumingThread;
  private final AbstractDestination destination;
  private volatile boolean consuming;

  private ZMQConsumer( AbstractDestination destination, ConsumingThread consumingThread, IDataPush subscriber )
  {
    this.destination = destination;
    this.consumingThread = consumingThread;

    this.consuming = true;

	// A null subscriber makes a buffering consumer, the only kind with a list; a push consumer
	// keeps messages null.
	if( subscriber == null )
		this.messages = new LinkedList<Object>();
	else
	  	this.subscriber = subscriber;
  }

  public boolean hasMessages()
  {
    return messages.size() > 0;
  }
  
  public List<Object> getMessages()
  {
    // Takes the current list and installs an empty one, so each buffered message is returned by
    // one call.
    LinkedList<Object> oldMessages = messages;

    synchronized (LOCK)
    {
      this.messages = new LinkedList<Object>();
    }

    return oldMessages;
  }

  public void addMessage(Object message)
  {
    // Checked on the receiving thread; the field is volatile, so a stop from another thread is
    // seen at once.
    if (!consuming)
      return;

	if( subscriber != null )
	    subscriber.deliverMessage( message );
	else    
		synchronized (LOCK)
		{
			messages.addLast(message);
		}
  }

  private void stopConsuming()
  {
    if (consuming)
	 {
      consuming = false;
    }
  }

  public AbstractDestination getDestination()
  {
    return destination;
  }

  private ConsumingThread getConsumingThread()
  {
    return consumingThread;
  }


  private static class ConsumingThread extends Thread
  {
    private volatile boolean active;
    private final ZMQ.Socket socket;
    private final IMessageFactory messageFactory;
    private final ISerializer serializer;

    private final LinkedList<ZMQConsumer> consumers = new LinkedList<ZMQConsumer>();

    @SuppressWarnings("AccessStaticViaInstance")
    public ConsumingThread(ZMQ.Socket socket, AbstractDestination destination)
    {
      this.socket = socket;
      this.messageFactory = destination.getMessageFactory();
      this.serializer = destination.getSerializer();
    }

    public synchronized void start()
    {
      // Set before starting so the loop does not see false and exit at once.
      active = true;
      super.start();
    }

    public void run()
    {
      // With 100 ms here, a cancelled thread leaves the loop about one timeout later, plus any
      // message in progress, which bounds the join in stopConsuming.
      socket.setReceiveTimeOut( 100 );

      while (active)
      {
        // Waits at most the receive timeout, so the active flag is checked at least that often.
        ZMsg zmqMessage = ZMsg.recvMsg( socket );
        Object message;

        if (zmqMessage == null)
          continue;

        try
        {
          message = messageFactory.parseMessage(serializer, zmqMessage);
        }
        catch (Exception exception)
        {
          String error = "Failed to parse ZeroMQ message due to an error: " + exception.getMessage();
          if ( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, error );

          if ( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, error, exception );

          // A message that fails to parse is skipped, and the loop keeps running.
          continue;
        }

        synchronized (consumers)
        {
          // The same parsed object goes to every consumer; holding the lock keeps the list fixed
          // while iterating.
          for (ZMQConsumer consumer : consumers)
            consumer.addMessage( message );
        }
      }

      socket.close();
    }

    public void addConsumer(ZMQConsumer consumer)
    {
      synchronized (consumers)
      {
        // Duplicates are ignored, so a consumer receives each message once.
        if (consumers.contains(consumer))
          return;

        consumers.addLast(consumer);
      }
    }

    public void removeConsumer(ZMQConsumer consumer)
    {
      if (consumer != null)
      {
        synchronized (consumers)
        {
          consumers.remove(consumer);
        }
      }
    }

    public boolean hasConsumers()
    {
      return consumers.size() > 0;
    }

    public void cancel()
    {
      active = false;

      synchronized (consumers)
      {
        // Clearing the list means the next pass delivers nothing, even if a message arrives before
        // the loop sees active is false.
        consumers.clear();
      }
    }
  }
}
