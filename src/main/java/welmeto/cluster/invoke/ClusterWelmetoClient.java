package welmeto.cluster.invoke;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.util.ThrowableUtils;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

/**
 * This class is a wrapper for the WelmetoClient used for clustering.
 * The wrapper substitutes usual responders with "cluster" ones and provides
 * a possibility to handle invocation results and registers ErrorHandler.
 */
public class ClusterWelmetoClient
{

	/**
	 * One daemon thread shared by all clients delivers error events, so listeners never run on the
	 * calling thread.
	 */
	private static final EventDispatcher eventDispatcher = new EventDispatcher();

	/**
	 * Started at class load, before any client can queue an event.
	 */
	static
	{
		// Set the listener which will forwards all incoming events to the appropriate error listeners.
		eventDispatcher.start();
	}
	/**
	 * Client used for communicating remote nodes
	 */
	private WelmetoClient client;
	/**
	 * Remote host ip or domain name.
	 */
	private WeakReference<String> host;
	/**
	 * Strong reference to the remote host, so the weak reference above is never cleared.
	 */
	private String hostName;
	/**
	 * Number of communication errors since the last successful call.
	 */
	private int errorCount;

	/**
	 * Constructs the object.
	 * 
	 * @param host remote host ip or domain name
	 * @param port remote WelmeTo port
	 */
	public ClusterWelmetoClient( String host, int port )
	{
		// Also held strongly in hostName, so host.get() keeps returning this string.
		this.hostName = host;
		this.host = new WeakReference<String>( host );
		this.client = new WelmetoClient( ClusterInvoker.getWelmetoURL( "http", host, port, "welmeto.wo" ) );
	}

   /**
    * Constructs the object.
    *
    * @param host remote host ip or domain name
    * @param port remote WelmeTo port
    * @param timeout connection timeout
    */
   public ClusterWelmetoClient( String host, int port, int timeout )
   {
      this( host, port );
      // Set after construction; the factory's two-argument getClient passes 0 here.
      client.getIoEngine().setTimeout( timeout );
   }

	/**
	 * Asynchronously call a method with specified params on a remote object.
	 * 
	 * @param className remote class name.
	 * @param methodName method name.
	 * @param arguments method arguments.
	 * @param responder the object for handling invocation results. The result should be sent back to the original client.
	 */
	public void invoke( String className, String methodName, Object[] arguments, IClusterResponder responder )
	{
		invoke( className, methodName, arguments, null, null, responder );
	}

	/**
	 * Asynchronously call a method with specified params on a remote object.
	 * 
	 * @param className remote class name.
	 * @param methodName method name.
	 * @param arguments method arguments.
	 * @param metadata meta information about the invocation
	 * @param responder the object for handling invocation results. The result should be sent back to the original client.
	 */
	public void invoke( String className, String methodName, Object[] arguments, Hashtable metadata, IClusterResponder responder )
	{
		invoke( className, methodName, arguments, null, metadata, responder );
	}

	/**
	 * Asynchronously call a method with specified params on a remote object.
	 * 
	 * @param className remote class name.
	 * @param methodName method name.
	 * @param arguments method arguments.
	 * @param headers the request headers
	 * @param metadata meta information about the invocation
	 * @param responder the object for handling invocation results. The result should be sent back to the original client.
	 */
	public void invoke( String className, String methodName, Object[] arguments, Map<String, String> headers, Hashtable metadata, IClusterResponder responder )
	{
		// A null responder stays null, so results are discarded and processError skips the fault
		// callback.
		IResponder requestResponder = wrapClusterResponder( responder );
		
		try
		{
			client.invoke( className, methodName, arguments, headers, metadata, requestResponder );
			// Any call that returns without throwing clears the consecutive-failure count that
			// drives node removal.
			resetErrorCount();
		}
		catch( Exception e )
		{
			// Every Exception is caught here, while publish and sendMessage catch only IOException
			// and let other exceptions reach the caller.
			processError( e, requestResponder );
		}
	}

	/**
	 * Forwards a AMF3 message to the specified endpoint. The result is to respond to.
	 * 
	 * @param message AMF3 message to forward
	 * @param destination The messaging destination used to forward message
	 * @param responder the object for handling invocation results. The result should be sent back to the original client.
	 */
	public void publish( Object message, Hashtable metadata, String destination, IClusterResponder responder )
	{
		IResponder requestResponder = wrapClusterResponder( responder );
		
		try
		{
			client.publish( message, metadata, null, requestResponder, destination );
			resetErrorCount();
		}
		catch( IOException e )
		{
			processError( e, requestResponder );
		}
	}

	/**
	 * Forwards a AMF3 message to the specified endpoint. AMF3 message
	 * description contains a label which indicates the channel from where message is came.
	 * The result is to respond to.
	 * 
	 * @param message AMF3 message to forward
	 * @param responder the object for handling invocation results. The result should be sent back to the original client.
	 */
	public void sendMessage( V3Message message, IClusterResponder responder )
	{
		IResponder requestResponder = wrapClusterResponder( responder );

		try
		{
			client.sendMessage( message, requestResponder );
			resetErrorCount();
		}
		catch( IOException e )
		{
			processError( e, requestResponder );
		}
	}

	/**
	 * Sets errorCount to 0
	 */
	public void resetErrorCount()
	{
		this.errorCount = 0;
	}

	/**
	 * Returns the server address past to the client during creation
	 * 
	 * @return url which is used for the communication
	 */
	public String getHost()
	{
		// Not cleared, because hostName keeps the referent of the WeakReference alive.
		return host.get();
	}

	/**
	 * Sets the listener that will be invoked when communication problems is took place during invocations.
	 * 
	 * @param handler handler
	 */
	public boolean setErrorEventListener( ErrorEventListener handler )
	{
		// Returns true also when an equal listener is already registered; it is not added twice.
		return eventDispatcher.addErrorEventListeners( this, handler );
	}

	/**
	 * Removes the listener that is invoked when communication problems is took place during invocations.
	 * 
	 * @param handler handler
	 */
	public boolean removeErrorEventListener( ErrorEventListener handler )
	{
		// Removal matches by identity, while adding detects duplicates with equals.
		return eventDispatcher.removeErrorEventListeners( this, handler );
	}

	// -------------------------------------------------------------------------
	// private methods
	// -------------------------------------------------------------------------

	/**
	 * Used when "cluster" responder is passed to cluster invoker in order to turn it into
	 * simple responder. Returns new ClusterResponderAdapter which keeps the "cluster" responder
	 * and forwards results and errors of the remote call to it.
	 * 
	 * @param responder "cluster" responder
	 * @return turns "cluster" responder to simple responder.
	 */
	private IResponder wrapClusterResponder( IClusterResponder responder )
	{
		if( responder == null )
			return null;

		// The node name is captured now, so later callbacks report the host as it was when the
		// call began.
		return new ClusterResponderAdapter( host.get(), responder );
	}

	/**
	 * The count is incremented before the event is built, so the first failure after a success
	 * carries 1. The event is queued for listeners, but the responder's fault callback runs
	 * synchronously on this thread.
	 */
	private void processError( Throwable t, IResponder responder )
	{
		this.errorCount++;
		ErrorEvent event = new ErrorEvent( this, host.get(), t, errorCount );
		eventDispatcher.fireEvent( event );

		if( responder != null )
			responder.errorHandler( new Fault( t.getMessage(), ThrowableUtils.getStackTraceString( t ) ) );
	}

	/**
	 * This class is responsible for notifying "cluster" responder about response from remote machine.
	 */
	private static class ClusterResponderAdapter implements IResponder
	{
		// ---------------------------------------------------------------------
		// Data members
		// ---------------------------------------------------------------------
		private final String node;
		private final IClusterResponder responder;

		// ---------------------------------------------------------------------
		// Methods
		// ---------------------------------------------------------------------

		/**
		 * @param host the node from where response/error is came.
		 * @param responder "cluster" responder.
		 */
		private ClusterResponderAdapter( String host, IClusterResponder responder )
		{
			this.node = host;
			this.responder = responder;
		}

		// ---------------------------------------------------------------------
		// Responder interface
		// ---------------------------------------------------------------------

		/**
		 * Forwards an object to the "cluster" responder.
		 * 
		 * @param adaptedObject the object which will be returned to the "cluster" responder.
		 */
		@Override
		public void responseHandler( Object adaptedObject )
		{
			responder.responseHandler( adaptedObject, node );
		}

		/**
		 * Forwards an error to the "cluster" responder.
		 * 
		 * @param fault fault
		 */
		@Override
		public void errorHandler( Fault fault )
		{
			responder.errorHandler( fault, node );
		}
	}

	/**
	 * The purpose this class is to notify error listeners about occurred exceptions in other thread.
	 */
	private static class EventDispatcher extends Thread
	{
		/**
		 * Weak keys drop a client's listeners once the client itself is unreachable. Arrays are
		 * replaced on change and never modified in place, so an array already fetched stays stable
		 * while it is iterated.
		 */
		private final Map<ClusterWelmetoClient, ErrorEventListener[]> errorListeners = new WeakHashMap<ClusterWelmetoClient, ErrorEventListener[]>();
		/**
		 * Unbounded, so offer only fails once Integer.MAX_VALUE events are pending.
		 */
		private final BlockingDeque<ErrorEvent> events = new LinkedBlockingDeque<ErrorEvent>();

		public EventDispatcher()
		{
			// A daemon thread does not keep the JVM alive at shutdown.
			super.setDaemon( true );
		}

		@Override
		public void run()
		{
			ErrorEvent event;
			while( !isInterrupted() )
			{
				try
				{//not to consume resource of cpu
					// Blocks until an event arrives instead of polling.
					event = events.take();
				}
				catch( InterruptedException e )
				{
					// Restores the interrupt flag so the loop condition ends the thread.
					interrupt();
					continue;
				}

				ClusterWelmetoClient source = event.getSource();
				ErrorEventListener[] listeners;
				synchronized( errorListeners )
				{
					listeners = this.errorListeners.get( source );
				}
				// A listener that throws stops delivery of this event to the listeners after it,
				// but the thread keeps running.
				try
				{// Notify all listeners about occurred error
					for( ErrorEventListener listener : listeners )
						listener.errorOccurred( event );
				}
				catch( Throwable t )
				{// catch all throwable include JVM errors
					if( Log.isLogging( welmeto.util.log.ILoggingConstants.EXCEPTION ) )
						Log.log( welmeto.util.log.ILoggingConstants.EXCEPTION, t );
				}
			}
		}

		/**
		 * Adds the listener to the inner notification list. All registered listeners are notified in the thread
		 * which is different from communication thread in other words communication thread
		 * is independent from available listeners.
		 *
		 * @param client   source object
		 * @param listener the listener to register
		 * @return true if listener was added or is already registered, false if wrong params were supplied.
		 */
		public boolean addErrorEventListeners( ClusterWelmetoClient client, ErrorEventListener listener )
		{
			if( client != null && listener != null )
			{
				ErrorEventListener[] listeners;
				synchronized( errorListeners )
				{
					ErrorEventListener[] oldListeners = errorListeners.get( client );
					if( oldListeners != null )
					{
						for( ErrorEventListener oldListener : oldListeners )
						{
							if( oldListener.equals( listener ) )
								return true;
						}

						// Appends at the end, so [a, b] plus c gives [a, b, c] and listeners are
						// notified in registration order.
						int oldLength = oldListeners.length;
						listeners = new ErrorEventListener[ oldLength + 1 ];
						listeners[ oldLength ] = listener;
						System.arraycopy( oldListeners, 0, listeners, 0, oldLength );
					}
					else
						listeners = new ErrorEventListener[]{ listener };

					errorListeners.put( client, listeners );
					return true;
				}
			}
			return false;
		}

		/**
		 * Removes the listener from the inner notification list.
		 *
		 * @param client   source object
		 * @param listener the listener to remove
		 * @return true if listener was removed successfully, false otherwise
		 */
		public boolean removeErrorEventListeners( ClusterWelmetoClient client, ErrorEventListener listener )
		{
			if( client != null && listener != null )
			{
				synchronized( errorListeners )
				{
					ErrorEventListener[] oldListeners = errorListeners.get( client );
					if( oldListeners == null )
						return false;

					int foundPos = -1;
					for( int i = 0; i < oldListeners.length; i++ )
					{
						if( oldListeners[ i ] == listener )
						{
							foundPos = i;
							break;
						}
					}
					if( foundPos == -1 )
						return false;

					// Example: removing b from [a, b, c] copies a, then c, giving [a, c]. Removing
					// the last listener leaves an empty array rather than no entry.
					ErrorEventListener[] listeners = new ErrorEventListener[ oldListeners.length - 1 ];
					System.arraycopy( oldListeners, 0, listeners, 0, foundPos );
					System.arraycopy( oldListeners, foundPos + 1, listeners, foundPos, oldListeners.length - foundPos - 1 );
					errorListeners.put( client, listeners );
					return true;
				}
			}
			return false;
		}

		/**
		 * Adds and event to the inner queue.
		 *
		 * @param e the event which will be used during calling listeners
		 * @throws NullPointerException if event is null
		 */
		public boolean fireEvent( ErrorEvent e )
		{
			// A null event throws NullPointerException; the event is handled later on the
			// dispatcher thread.
			return events.offer( e );
		}
	}
}
