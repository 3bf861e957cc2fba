package welmeto.cluster.invoke;

import welmeto.client.Fault;

/**
 *
 * This is a responder class which can be used by developer in order to check weither message/method call/published
 * data is received by remote side.
 * 
 */
public abstract class IClusterResponder
{
	/**
	 * Is called when remote side responds to method call of published
	 * message/data with some result.
	 * @param result operation result
	 * @param clusterNode the node from where the response is came
	 */
	public abstract void responseHandler( Object result, String clusterNode );

	/**
	 * Is called when an error occurs.
	 * @param fault information about the occurred error
	 * @param clusterNode the node from where the error is came
	 */
	public abstract void errorHandler( Fault fault, String clusterNode);
}
