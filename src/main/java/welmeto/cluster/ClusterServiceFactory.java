package welmeto.cluster;

import welmeto.util.IServiceObjectFactory;

/**
 * Access to instance from host application.
 */
public class ClusterServiceFactory implements IServiceObjectFactory
{
    /**
     * Returns singleton instance of Cluster object
     * @return singleton instance of Cluster object
     */
    public Object createObject()
    {
        // Returns null if called before the scheduled start-up task has created the Cluster.
        return Cluster.getInstance();
    }
}
