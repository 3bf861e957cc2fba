package welmeto.cluster.synchronization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.cluster.Cluster;
import welmeto.cluster.invoke.ClusterInvoker;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Central message synchronization service. It is used by starting nodes to synchronize initial state of their
 * infrastructure with the existing ones. Central synchronization is processed during node start, according to the
 * following algorithm:
 * 1. Node start-up
 * 2. Nodes waits for replication message from any other running node. If received, jump to step 3.
 * 3. Node is taking a replication message and uses it to create infrastructure.
 */
@SuppressWarnings("UnusedDeclaration")
public class ReplicationService {
    /**
     * The order of this list is the order in which replicators run in replicate and are gathered
     * in startReplication.
     */
    private static List<IReplicator> replicators = new ArrayList<IReplicator>();

    public static final int TIMEOUT = 5000;

    static {
        // MessagingReplicator is registered as soon as the class loads.
        replicators.add(new MessagingReplicator());
    }

    /**
     * Adds an IReplicator into the chain. No duplicates of replicators are allowed.
     *
     * @param replicator replicator to be added
     * @return if a replicator was added successfully
     */
    public static boolean addReplicator(IReplicator replicator) {
        // Names must be unique because the name is the key in the replication map. Two replicators
        // with one name would overwrite each other's data.
        for (IReplicator r : replicators) {
            if (r.getName().equals(replicator.getName())) {
                return false;
            }
        }
        return replicators.add(replicator);
    }

    /**
     * Removes an IReplicator from the chain
     *
     * @param replicator replicator to be removed
     * @return if a replicator was removed successfully
     */
    public static boolean removeReplicator(IReplicator replicator) {
        // The name check only gates removal. The removal itself uses list equality with the given
        // object.
        for (IReplicator r : replicators) {
            if (r.getName().equals(replicator.getName())) {
                return replicators.remove(replicator);
            }
        }
        return false;
    }

    /**
     * Returns registered replicators
     *
     * @return registered replicators.
     */
    public static List<IReplicator> getReplicators() {
        // This is a read-only view, so later additions still show through it.
        return Collections.unmodifiableList(replicators);
    }

    /**
     * This method is used by the starting node to perform a standard replication procedure
     */
    public static void init() {
        if (Log.isLogging(ILoggingConstants.CLUSTER)) {
            Log.log(ILoggingConstants.CLUSTER, "Starting node synchronization.");
        }

        Cluster cluster = Cluster.getInstance();
        if (cluster != null) {
            int port = cluster.getPort();
            WelmetoClient client;
            try {
                String currentNodeUrl = ClusterInvoker.getWelmetoURL("http", cluster.getCurrentAddress(), port, "welmeto.wo");
                Object[] currentNodeUrlArg = new Object[]{currentNodeUrl};
                String error;
                String node;
                Set<String> nodes = cluster.getNodeList();

                //attempt to sync with any running node without errors.
                for (String s : nodes) {
                    node = s;
                    // Each node gets a new responder so an earlier node's result cannot carry
                    // over.
                    SynchronizationResponder responder = new SynchronizationResponder();
                    try {
                        client = new WelmetoClient(ClusterInvoker.getWelmetoURL("http", node, port, "welmeto.wo"), TIMEOUT);
                        client.invoke("welmeto.cluster.synchronization.ReplicationService", "startReplication", currentNodeUrlArg,
                                      responder);


                        // Blocks until responseHandler or errorHandler has run for this request.
                        if (responder.isResponseSuccessful()) {
                            break;
                        }
                    } catch (Exception e) {
                        error = "Exception during synchronization request to node " + node;
                        if (Log.isLogging(ILoggingConstants.EXCEPTION)) {
                            Log.log(ILoggingConstants.EXCEPTION, error, e);
                        }
                        if (Log.isLogging(ILoggingConstants.ERROR)) {
                            Log.log(ILoggingConstants.ERROR, error);
                        }
                    }
                }
            } finally {  //always unfreeze
                // This runs even when every node fails or an exception escapes, so requests frozen
                // on this node resume either way.
                FreezeHandler.unfreeze();
            }
        }
    }

    /**
     * The other node invokes that method in order to initiate a standard replication procedure, using the gathered
     * design elements from this node
     *
     * @param nodeUrl requesting node's URL
     * @throws Exception any exception which could happen during replication
     */
    public static void startReplication(String nodeUrl) throws Exception {
        if (Log.isLogging(ILoggingConstants.CLUSTER)) {
            Log.log(ILoggingConstants.CLUSTER, "Received replication request. Starting replication on node " + nodeUrl);
        }

        // The data is pushed to the requesting node by a separate call instead of being returned
        // as the result of this one.
        WelmetoClient client = new WelmetoClient(nodeUrl, TIMEOUT);

        //create headers
        Map<String, String> headers = new HashMap<String, String>(2);
        headers.put("replication-message", "true");            //ensuring that the marked messages will pass the freezing phase
        // FreezeHandler copies this marker into the receiving thread's context.
        headers.put("welmeto-distributed-invoke-marker", "true");

        // Each replicator's getInfo result is stored under that replicator's name.
        Map<String, Object> replicationInfo = new HashMap<String, Object>(replicators.size());
        for (IReplicator replicator : replicators) {
            replicationInfo.put(replicator.getName(), replicator.getInfo());
        }
        Object[] args = new Object[]{replicationInfo};

        client.invoke("welmeto.cluster.synchronization.ReplicationService",
                      "replicate",
                      args,
                      headers,
                      null,
                      null);

        if (Log.isLogging(ILoggingConstants.CLUSTER)) {
            Log.log(ILoggingConstants.CLUSTER, "Replication for node " + nodeUrl + " finished.");
        }
    }

    /**
     * This method is used to pass the replication call to each registered replicator connected to this system.
     * Replication objects are supposed to analyze the information which follows in the replicationInfo map and pass
     * it further to their respective IReplicator instances.
     *
     * @param replicationInfo map holding images of design elements of some other node.
     */
    @SuppressWarnings({"unchecked"})
    public static void replicate(Object replicationInfo) {
        if (Log.isLogging(ILoggingConstants.CLUSTER)) {
            Log.log(ILoggingConstants.CLUSTER, "Replication history received.");
        }

        // A null map means there is nothing to replicate.
        if (replicationInfo == null) {
            return;
        }
        if (!(replicationInfo instanceof Map)) {
            throw new IllegalArgumentException("Replication info supposed to be a Map");
        }
        Map<String, Object> replicationInfoMap = (Map<String, Object>) replicationInfo;

        Object info;

        // Only locally registered replicators run, and map keys with no matching replicator are
        // ignored. One replicator's exception is logged and the others still run.
        for (IReplicator replicator : replicators) {
            info = replicationInfoMap.get(replicator.getName());
            if (info == null) {
                if (Log.isLogging(ILoggingConstants.INFO)) {
                    Log.log(ILoggingConstants.INFO, "No replication info for replicator " + replicator.getName());
                }
                continue;
            }

            try {
                replicator.replicate(info);
            } catch (Exception e) {
                String error = "Error during replication with replicator " + replicator.getName();
                if (Log.isLogging(ILoggingConstants.EXCEPTION)) {
                    Log.log(ILoggingConstants.EXCEPTION, error, e);
                }
            }
        }
    }

    /**
     * This is a one-shot result holder: either handler sets the outcome and releases the single
     * waiting call.
     */
    private static class SynchronizationResponder implements IResponder {
        private boolean responseSuccessful = false;

        private CountDownLatch barrier = new CountDownLatch(1);

        public boolean isResponseSuccessful() throws InterruptedException {
            barrier.await();
            return responseSuccessful;
        }

        public void responseHandler(Object adaptedObject) {
            responseSuccessful = true;
            barrier.countDown();
        }

        public void errorHandler(Fault fault) {
            responseSuccessful = false;
            barrier.countDown();
        }
    }

    private ReplicationService() {

    }
}
