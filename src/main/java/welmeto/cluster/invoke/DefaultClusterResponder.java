package welmeto.cluster.invoke;

import welmeto.client.Fault;

/**
 *
 * This responder class is used by default during sending data in the cluster. Developer can override
 * this class in order to check weither message/method call/published
 * data is received by remote side.
 *
 */
public class DefaultClusterResponder extends IClusterResponder
{
	/**
	 * Both callbacks ignore their input; subclass and override to observe results or faults per
	 * node.
	 */
	@Override
	public void responseHandler( Object result, String node )
	{
		//nothing
	}

	@Override
	public void errorHandler( Fault fault, String node )
	{
		//nothing
	}
}
