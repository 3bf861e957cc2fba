package welmeto.activation;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;

import welmeto.cluster.Cluster;
import welmeto.config.ClusterConfig;
import welmeto.util.ObjectFactories;

/**
 * One service instance for the whole cluster, kept in the cluster's singletons map (the Java
 * object handler writes it back there after each call). With the cluster disabled it is one
 * instance for this application.
 */
public class ClusterSingletonActivator implements IActivator
{
  /**
   * This shares ApplicationActivator's static map, so with the cluster off both modes return the
   * same instance.
   */
  private final ApplicationActivator localActivator = new ApplicationActivator();

  public Object activate( Class clazz ) throws Exception
  {
    if( !ClusterConfig.isClusterEnabled() )
      return localActivator.activate( clazz );

    // using Hazelcast before the cluster starts it would start a default instance of its own
    Cluster.waitForHazelcastToStart();
    IMap<String, Object> singletons = Hazelcast.getMap( Cluster.SINGLETONS_REGISTRY_NAME );
    Object instance = singletons.get( clazz.getName() );

    if( instance == null )
    {
      // Another node may store its instance between the get and this put. putIfAbsent keeps the
      // first entry, the re-read returns it, and this node's new object is dropped.
      singletons.putIfAbsent( clazz.getName(), ObjectFactories.createServiceObject( clazz.getName() ) );
      instance = singletons.get( clazz.getName() );
    }

    return instance;
  }
}
