package welmeto.cluster;

import java.util.Set;

/**
 * Used for obtaining information about node from other part of cluster.
 * Convenient for transporting.
 */
public class NodeInfo
{
    private NodeStatus nodeStatus;
    private String nodeAddress;
    private String clusterName;
    private Set<String> knownNodes;

    public String getNodeAddress ()
        {
        return nodeAddress;
        }

    public NodeStatus getNodeStatus ()
        {
        return nodeStatus;
        }

    public String getClusterName()
        {
        return clusterName;
        }

    public Set<String> getKnownNodes()
        {
        return knownNodes;
        }

    /**
     * Leaves every field null; the class has no setters.
     */
    public NodeInfo()
    {
    }

    /**
     * Constructor. Used for creating NodeInfo from Cluster
     * @param nodeAddress String representation of Inet network address
     * @param nodeStatus node status, see at NodeStatus
     * @param clusterName name of the cluster
     * @param knownNodes other nodes that are known from point of current one
     */
    public NodeInfo (String nodeAddress, NodeStatus nodeStatus, String clusterName, Set<String> knownNodes)
    {
        this.nodeStatus = nodeStatus;
        this.nodeAddress = nodeAddress;
        this.clusterName = clusterName;
        // Stored by reference, not copied; registerOtherNodeInCluster passes in its own copy of
        // knownNodes.
        this.knownNodes = knownNodes;
    }
}
