package welmeto.cluster.invoke;

import java.util.EventObject;

/**
 * The purpose of this class is to store the information about exception which are occurred during
 * the attempt to make connection with remote service.
 */
public class ErrorEvent extends EventObject
{
	/**
	 * Remote node (host name/domain name) where exception is took place
	 */
	private final String node;
	/**
	 * Number of errors during attempting to communicate with remote node
	 */
	private final int errorCount;
	/**
	 * The cause of the exception
	 */
	private final Throwable cause;

	/**
	 * Constructs the object.
	 * @param source the source of the event 
	 * @param node the node where connection error is occurred.
	 * @param cause throwable exception.
	 * @param errorCount current number of exceptions for the specified cluster client.
	 */
	public ErrorEvent(ClusterWelmetoClient source, String node, Throwable cause, int errorCount)
	{
		// EventObject rejects a null source with IllegalArgumentException, so every event needs
		// its client.
		super( source );
		this.node = node;
		this.cause = cause;
		this.errorCount = errorCount;
	}

	/**
	 * Returns the node being used in the cluster client.
	 * @return the node where comminication is taking place.
	 */
	public String getNode()
	{
		return node;
	}
	
	/**
	 * Returns number of communication errors.
	 * @return number of connection errors.
	 */
	public int getErrorCount()
	{
		// Consecutive failures of the source client, starting at 1 for the first failure after a
		// success.
		return errorCount;
	}
	
	/**
	 * Returns exception details object.
	 * @return exception details object.
	 */
	public Throwable getCause()
	{
		return cause;
	}

	/**
	 * Returns the source object 
	 */
	@Override
	public ClusterWelmetoClient getSource()
	{
		// The cast always succeeds, because the only constructor takes a ClusterWelmetoClient.
		return (ClusterWelmetoClient)super.getSource();
	}
	
}
