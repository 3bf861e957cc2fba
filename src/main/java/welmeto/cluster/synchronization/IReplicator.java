package welmeto.cluster.synchronization;

/**
 * Replicators are connected to Central Synchronization Service
 */
public interface IReplicator {
    /**
     * Returns replication symbolic name, used as key during replication
     *
     * @return replicator name
     */
    String getName();

    /**
     * This method is called when this replicator receives replication information during standard Central Synchronization
     * procedure. This object is supposed to be used for starting recreation of actual infrastructure defined in
     * replicationInfo.
     *
     * @param replicationInfo information, mined by that replicator
     * @see ReplicationService
     */
    void replicate(Object replicationInfo) throws Exception;

    /**
     * Fetches the replication data from it's infrastructure
     *
     * @return replication info
     */
    Object getInfo();
}
