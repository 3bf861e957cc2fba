package welmeto.cluster.invoke;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The factory is used for creation cluster clients which are used for remote communication
 * during clustering (data replication/messages forwarding/etc.).
 *
 */
public class ClusterWelmetoClientFactory
{
   /**
    * The factory should not be instantiated.
    */
   private ClusterWelmetoClientFactory()
   {

   }

   /**
    * The inner cache is used for creation the clients.
    */
   private static Map<String,ClusterWelmetoClient> clients = new WeakHashMap<String,ClusterWelmetoClient>();

   /**
    * The listener which is used for all new clients by default.
    */
   private static ErrorEventListener defaultListener;

   /**
    * Returns existing cluster client. New client is created if it is not
    * found in the inner cache.
    *
    * @param node remote node ip/domain name.
    * @param port remote WelmeTo port
    * @return cluster client used for communicating with specified node.
    */
   public static ClusterWelmetoClient getClient( String node, int port )
   {
      // A timeout of 0 is passed unchanged to the client's IO engine.
      return getClient( node, port, 0 );
   }

	/**
	 * Returns existing cluster client. New client is created if it is not
	 * found in the inner cache.
	 *
	 * @param node remote node ip/domain name.
	 * @param port remote WelmeTo port
    * @param timeout connection timeout
	 * @return cluster client used for communicating with specified node.
	 */
	public static synchronized ClusterWelmetoClient getClient( String node, int port, int timeout )
	{
		// Cached by node only: port and timeout apply only when the client is first created, so a
		// later call with another port gets the existing client.
		ClusterWelmetoClient client = clients.get( node );
		if( client == null )
		{
			client = new ClusterWelmetoClient( node, port, timeout );
			clients.put( node, client );
			// Only clients created while a default is set receive it; setting a new default later
			// does not change existing clients.
			if( defaultListener != null )
				client.setErrorEventListener( defaultListener );
		}

		return client;
	}

   /**
    * Sets the listener which will be used by default for all new clients.
    *
    * @param listener default listener
    */
   public static void setDefaultEventListener( ErrorEventListener listener )
   {
      ClusterWelmetoClientFactory.defaultListener = listener;
   }
}
