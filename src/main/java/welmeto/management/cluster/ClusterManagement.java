/*
 * Reports cluster membership and configuration, and builds activity summaries for each node for
 * management use. getSingleNodeSummary gathers local figures over the last minute across the
 * clustered messaging destinations. getClusterSummary asks the other nodes to run that same method
 * through ClusterInvoker, and a responder collects their replies into a shared list; the local
 * summary is then appended to that list. Cluster.getInstance() can return null, and in that case
 * placeholder text takes the place of node addresses and names.
 */
package welmeto.management.cluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welmeto.ORBInfo;
import welmeto.client.Fault;
import welmeto.cluster.Cluster;
import welmeto.cluster.invoke.ClusterInvoker;
import welmeto.cluster.invoke.IClusterResponder;
import welmeto.config.ClusterConfig;
import welmeto.management.MessagingService;
import welmeto.management.messaging.DestinationMessageCountWatcher;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.util.log.LogHelper;

public class ClusterManagement {

    /**
     * With no cluster instance, returns a one-element set that holds a status message instead of
     * addresses; config decides whether it says initializing or disabled. Otherwise the current
     * node's own address is added to the node list, so the result covers this node as well as its
     * peers.
     */
    public Set<String> getClusteredNodes() {
        Cluster cluster = Cluster.getInstance();
        if (cluster == null) {
            HashSet<String> clusterNotReady = new HashSet<String>();
            clusterNotReady.add(ClusterConfig.isClusterEnabled() ? "Cluster is initializing..." : "Cluster disabled.");
            return clusterNotReady;
        }
        Set<String> nodeList = cluster.getNodeList();
        nodeList.add(cluster.getCurrentAddress());
        return nodeList;
    }

    public List<String> getClusterDefinition() {
        return ClusterConfig.getNodeDefinitions();
    }

    public List<String> getPotentialNodes() {
        return ClusterConfig.getPotentialNodes();
    }

    public String getClusterName() {
        return ClusterConfig.getClusterName();
    }

    public ClusterNodeSummary getSingleNodeSummary() {
        ClusterNodeSummary nodeSummary = new ClusterNodeSummary();

        List<MessagingDestination> destinations = MessagingService.getClusteredDestinations();
        DestinationMessageCountWatcher messagesWatcher = DestinationMessageCountWatcher.getInstance();
        // The counting window starts 60000 ms, that is one minute, before now.
        long timeFrom = System.currentTimeMillis() - 60000;

        int subscriberCount = 0;
        long messagesIn = 0;
        long messagesOut = 0;

        for (MessagingDestination destination : destinations) {
            String destinationName = destination.getName();
            int subscribers = SubscriptionsManager.getInstance().getSubscriberCount(destinationName);

            // Subscribers of the destination named "DataService" are reported on their own in
            // WDMSubscriberCount; every other destination adds to the messaging total.
            if (destinationName.equals("DataService"))
                nodeSummary.WDMSubscriberCount = subscribers;
            else
                subscriberCount += subscribers;
            messagesIn += messagesWatcher.getDestinationMessagesInFrom(destinationName, timeFrom);
            messagesOut += messagesWatcher.getDestinationMessagesOutFrom(destinationName, timeFrom);
        }

        nodeSummary.messagesIn = messagesIn;
        nodeSummary.messagesOut = messagesOut;
        nodeSummary.MessagingSubscriberCount = subscriberCount;

        nodeSummary.startTime = ORBInfo.getStartTime();

        Cluster cluster = Cluster.getInstance();

        if (cluster != null)
            nodeSummary.nodeName = cluster.getCurrentAddress();
        else
            nodeSummary.nodeName = "Cluster node not initialized.";

        return nodeSummary;
    }

    public List<ClusterNodeSummary> getClusterSummary() {
        final ArrayList<ClusterNodeSummary> summary = new ArrayList<ClusterNodeSummary>();
        // Runs once for each responding node. Each reply is an Object[] whose first element is
        // that node's summary. Errors are only logged, so a failing node is simply missing from
        // the list.
        IClusterResponder respoder = new IClusterResponder() {
            public void responseHandler(Object adaptedObject, String node) {
                Object[] responses = (Object[]) adaptedObject;
                summary.add((ClusterNodeSummary) responses[0]);
            }

            public void errorHandler(Fault fault, String node) {
                LogHelper.logErrorAndException(fault.getDetail());
            }

        };
        // Calls getSingleNodeSummary by class and method name on the other nodes, with no
        // arguments.
        ClusterInvoker.invoke("welmeto.management.cluster.ClusterManagement", "getSingleNodeSummary", null, respoder);
        // The local summary is added after the invoke call returns, so it follows any replies
        // already collected.
        summary.add(getSingleNodeSummary());

        return summary;
    }

}
