package welmeto.cluster;

import com.hazelcast.config.Config;
import com.hazelcast.config.Interfaces;
import com.hazelcast.config.Join;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.cluster.invoke.ClusterInvoker;
import welmeto.cluster.synchronization.ReplicationService;
import welmeto.config.ClusterConfig;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.log.LogHelper;

/**
 * Class for handling information about nodes, discovering and starting hazelcast
 */
public class Cluster
{
    /**
     * Assigned by the task queued in scheduleClusterForStartUp; null until that task has run.
     */
    private static Cluster instance;
    public static final String SINGLETONS_REGISTRY_NAME = "welmetoClusterSingletons";
    public static final String CLUSTER_SHARED_OBJECTS_EVENTS = "welmetoClusterSharedObjectsEvents";
    /**
     * Remote call timeout in ms. The fallback in startRegistrationInCluster fires at TIMEOUT +
     * 1000 = 21000 ms.
     */
    public static final int TIMEOUT = 20000;

    private String clusterName;

    private List<String> potentialNodes;
    private int port;
    static private final Object hazelcastIsStartedSyncObj = new Object();
    private NodeStatus nodeStatus = NodeStatus.STARTING;
    private final Set<String> knownNodes = new HashSet<String>();
    private final Set<String> registeredInNodes = new HashSet<String>();

    private String currentStrAddress;
    /**
     * Static and shut down once the node goes online; later schedule calls are then rejected, so
     * start-up can complete only once per class load.
     */
    static private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService invokerPool = Executors.newCachedThreadPool();

    /**
     * Volatile because startRegistrationInCluster reads it without holding the lock.
     */
    private volatile boolean onlineNodesSetWasReceived = false;
    /**
     * Registration requests still awaiting an answer or error; reaching zero puts the node online.
     * Guarded by the instance lock.
     */
    private int unrespondedOnlineNodesRequests = 0;

    private static boolean isHazelcastStarted = false;

    public int getPort()
        {
        return port;
        }

    public boolean isHazelcastStarted()
        {
        return isHazelcastStarted;
        }

    public NodeStatus getNodeStatus()
        {
        return nodeStatus;
        }

    /**
     * Constructor for Cluster class. It is called from the scheduled executor.
     * Resolves the potential node addresses and determines the address of the current node.
     * @param port welmeto configuration port
     * @param clusterName welmeto configuration cluster name.
     * @param potentialNodes welmeto configuration potential nodes.
     * @throws SocketException if the network interfaces can't be enumerated
     */
    private Cluster(int port, String clusterName, List<String> potentialNodes) throws SocketException
    {
        this.port = port;
        this.clusterName = clusterName;

        // Replaces each name in the caller's list with its IP string so entries compare equal to
        // currentStrAddress. Unresolvable entries are kept as written.
        for (int i = 0; i < potentialNodes.size(); ++i)
        {
            try
            {
                potentialNodes.set(i, InetAddress.getByName(potentialNodes.get(i)).getHostAddress());
            }
            catch (UnknownHostException e)
            {
                String message = "Host " + potentialNodes.get(i) + " can't be reached";
                if (Log.isLogging(ILoggingConstants.EXCEPTION))
                    Log.log(ILoggingConstants.EXCEPTION, message, e);
                if (Log.isLogging(ILoggingConstants.ERROR))
                    Log.log(ILoggingConstants.ERROR, message);
            }
        }
        this.potentialNodes = potentialNodes;

        InetAddress currentInetAddress = getCurrentAddress(potentialNodes);

        currentStrAddress = currentInetAddress.getHostAddress();

        // without configured nodes, probe every host of the current /24 subnet
        if (potentialNodes.size() == 0)
        {
            if (currentInetAddress instanceof Inet4Address)
            {
                int lastDotIndex = currentStrAddress.lastIndexOf('.');
                for (int i = 1; i <= 254; ++i)
                    potentialNodes.add(currentStrAddress.substring(0, lastDotIndex) + "." + i);
            }
        }

        // The node's own address is always in knownNodes so it is listed as a Hazelcast member and
        // in NodeInfo replies; getNodeList() removes it.
        knownNodes.add(currentStrAddress);
    }

    /**
     * Returns the first non-loopback IPv4 address that appears in potentialNodes. If none does, it
     * returns the last IPv4 address seen, or null when there is none.
     */
    private InetAddress getCurrentAddress(List<String> potentialNodes) throws SocketException {
        InetAddress currentInetAddress = null;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> ips = iface.getInetAddresses();
            while (ips.hasMoreElements())
            {
                InetAddress ia = ips.nextElement();
                if (ia.isLoopbackAddress())
                    continue;
                if (ia instanceof Inet4Address)
                {
                    currentInetAddress = ia;
                    if (potentialNodes.contains(currentInetAddress.getHostAddress()))
                        break;
                }
            }

            if (currentInetAddress != null && potentialNodes.contains(currentInetAddress.getHostAddress()))
                break;
        }
        return currentInetAddress;
    }

    /**
     * Getter for currentStrAddress.
     * @return current address for current node.
     */
    public String getCurrentAddress ()
    {
        return currentStrAddress;
    }

    public int getUnrespondedOnlineNodesRequests()
        {
        return this.unrespondedOnlineNodesRequests;
        }

    /**
     * Schedules the registration process using the potential nodes from ClusterConfig.
     * Calls next overloaded method
     */
    public static void scheduleClusterForStartUp ()
    {
        List<String> nodes = ClusterConfig.getPotentialNodes();
        scheduleClusterForStartUp(nodes);
    }

    /**
     * @param nodes List of potential nodes.
     */
    public static void scheduleClusterForStartUp (final List<String> nodes)
    {
        // Runs once on the executor after a 1 s delay.
        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    instance = new Cluster(ClusterConfig.getPort(), ClusterConfig.getClusterName(), nodes);
                }
                catch (SocketException e)
                {
                    String message = "Cluster can't be instantiated";
                    if (Log.isLogging(ILoggingConstants.EXCEPTION))
                        Log.log(ILoggingConstants.EXCEPTION, message, e);
                    if (Log.isLogging(ILoggingConstants.ERROR))
                        Log.log(ILoggingConstants.ERROR, message);
                }

                if (Log.isLogging(ILoggingConstants.CLUSTER))
                    Log.log(ILoggingConstants.CLUSTER, "Initiate registration in cluster");

                instance.startRegistrationInCluster();
            }}, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized getter for set of known nodes, excluding the current node
     * @return set of nodes
     */
    public synchronized Set<String> getNodeList()
        {
        Set<String> externalNodes = new HashSet<String>(knownNodes);
        externalNodes.remove(currentStrAddress);
        return externalNodes;
        }

    /**
     * Synchronized removal from set of known nodes
     * @param ip ip to remove from nodes list
     */
    public synchronized void removeFromNodeList(String ip)
    {
        knownNodes.remove(ip);
    }
    /**
     * Synchronized clean up set of known nodes
     */
    public synchronized void removeAllFromNodeList()
    {
        knownNodes.clear();
    }

    /**
     * Waiting for Hazelcast to start. Should be called from any place, where hazelcast usage is expected.
     */
    public static void waitForHazelcastToStart()
    {
        // The flag is checked again under the lock. The wait has no timeout, and an interrupt
        // returns early even though Hazelcast has not started.
        if (!isHazelcastStarted)
        {
            synchronized (hazelcastIsStartedSyncObj)
            {
                if (!isHazelcastStarted)
                {
                    try
                    {
                        hazelcastIsStartedSyncObj.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Singleton accessor.
     * @return Instance of Cluster class.
     */
    public static Cluster getInstance ()
    {
        // Only logs; null is still returned while start-up is pending.
        if (instance == null)
            LogHelper.logErrorAndException("Someone is accessing starting Cluster! Cluster instance is null.");
        return instance;
    }

    /**
     * Remote method for other known nodes.
     * Adds the calling node to the current node list and returns NodeInfo of the current node.
     * @param nodeAddress other node IP
     * @param clusterName registration demand. Cluster can register only with name equal to current
     * @return null if cluster names are different. Or NodeInfo object - other side node status and list of other known nodes.
     */
    public synchronized NodeInfo registerOtherNodeInCluster (String nodeAddress, String clusterName)
        {
        // A null reply tells the caller the cluster names differ; both responders ignore it.
        if (!clusterName.equals(this.clusterName))
            return null;

        knownNodes.add(nodeAddress);

        // The reply carries a copy of knownNodes that already includes the caller.
        return new NodeInfo(currentStrAddress, nodeStatus, clusterName, new HashSet<String>(knownNodes));
        }

    /**
     * Start registration in cluster. First it getting some online nodes, and then asking them to register.
     * Once an online node list was received, no further potential nodes are queried.
     * When all registration requests are answered, the node becomes online, hazelcast starts and the executors are shut down.
     * During call to register in node, it will receive its node list and NodeStatus, to successively query them for online node list.
     * If no online node list was received, the node is set online after 21000 ms anyway.
     */
    public void startRegistrationInCluster ()
    {
        // Stops submitting queries once an online node has answered. The node's own address is
        // never queried.
        for (String address : potentialNodes)
          if (!onlineNodesSetWasReceived && !address.equals(currentStrAddress))
              invokerPool.submit(new RemoteInvoker(address, false, new OnlineNodeSeekerResponder()));

        // If no online node answers in time, the node goes online with whatever nodes it has
        // recorded so far.
        executor.schedule(new Runnable() {
            @Override
            public void run()
            {
                synchronized (Cluster.class)
                {
                    if (!onlineNodesSetWasReceived)
                        setOnlineAndFreeResources();
                }
            }
        },  TIMEOUT + 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Check nodeStatus and initialize replication if it is necessary. Start Hazelcast
     */
    private synchronized void setOnlineAndFreeResources()
    {
        // Reached from several paths (timer, zero counter), so repeat calls return early.
        if (nodeStatus == NodeStatus.ONLINE)
            return;

        ReplicationService.init();
        nodeStatus = NodeStatus.ONLINE;
        // shutdownNow also cancels the pending fallback timer.
        executor.shutdownNow();
        invokerPool.shutdown();
        try
        {
            startHazelcast();
        }
        catch (NoClassDefFoundError error)
        {
            if (Log.isLogging(ILoggingConstants.ERROR))
                Log.log(ILoggingConstants.ERROR, "Unable to start Hazelcast due to missing classes. Is the hazelcast jar library included in the web application?");
        }
    }

    /**
     * Function, that will call hazelcast.init() with config.
     * For each known node it will add it to Hazelcast by TCP.
     */
    private void startHazelcast()
    {
        if (Log.isLogging(ILoggingConstants.CLUSTER))
            Log.log(ILoggingConstants.CLUSTER, "Trying to start Hazelcast for cluster singleton with " + knownNodes.size() +" node(s)."+ knownNodes.toString() + ". Host interface is " + currentStrAddress);

        Config cfg = new Config();

        // Every member must listen on the configured port; port auto-increment is off.
        cfg.setPortAutoIncrement(false);

        cfg.getGroupConfig().setName(clusterName);

        NetworkConfig network = cfg.getNetworkConfig();

        Join join = network.getJoin();

        Interfaces interfaces = new Interfaces();

        interfaces.setEnabled(true);

        // Binds Hazelcast to the same address the node advertises in knownNodes.
        interfaces.addInterface(currentStrAddress);

        network.setInterfaces(interfaces);

        // Discovery relies only on the TCP member list built from knownNodes.
        join.getMulticastConfig().setEnabled(false);

        for (String knownNode : knownNodes)
        {
            join.getTcpIpConfig().addMember(knownNode);
        }
        join.getTcpIpConfig().setEnabled(true);

        // Must be set before Hazelcast.init so the custom logging factory is picked up.
        System.setProperty("hazelcast.logging.class", "welmeto.cluster.logging.WelmetoClusterLoggingFactory");

        Hazelcast.init(cfg);

        // The flag is set before notifyAll so woken waiters see it as true.
        isHazelcastStarted = true;
        synchronized (hazelcastIsStartedSyncObj)
        {
            hazelcastIsStartedSyncObj.notifyAll();
        }
    }

    private synchronized void decreaseUnrespondedRequests()
    {
        --unrespondedOnlineNodesRequests;
        if (unrespondedOnlineNodesRequests == 0)
            setOnlineAndFreeResources();
    }

    /**
     * IResponder for first registration request to get online node.
     */
    class OnlineNodeSeekerResponder implements IResponder
    {
        public void responseHandler(Object adaptedObject)
            {
            synchronized(welmeto.cluster.Cluster.this)
            {
                // The reply is an Object[] with the NodeInfo first; null means the cluster name
                // did not match.
                NodeInfo remoteNode = (NodeInfo) ((Object[]) adaptedObject)[0];

                if (remoteNode == null)
                    return;

                knownNodes.add(remoteNode.getNodeAddress());
                registeredInNodes.add(remoteNode.getNodeAddress());

                // A STARTING node is recorded, but its node list is followed only if it is ONLINE.
                if (remoteNode.getNodeStatus() == NodeStatus.STARTING)
                    return;

                if (!onlineNodesSetWasReceived)
                {
                    onlineNodesSetWasReceived = true;
                    if (Log.isLogging(ILoggingConstants.DEBUG))
                        Log.log(ILoggingConstants.DEBUG, "Online node list received - set unrespondedRequests to 0");
                    // Seeker requests were never counted, so from here the counter tracks only
                    // registration requests.
                    unrespondedOnlineNodesRequests = 0;
                }

                for (String nodeAddress : remoteNode.getKnownNodes())
                {
                    if (!registeredInNodes.contains(nodeAddress)
                            && !nodeAddress.equals(currentStrAddress))
                    {
                        ++unrespondedOnlineNodesRequests;
                        if (Log.isLogging(ILoggingConstants.CLUSTERDEBUG))
                            Log.log(ILoggingConstants.CLUSTERDEBUG, "Send registration request to node - increase unrespondedRequests - " + unrespondedOnlineNodesRequests);
                        invokerPool.submit(new RemoteInvoker(nodeAddress, true, new OnlineNodeRegistratorResponder()));
                    }
                }

                // If the online node revealed no new nodes, registration is already complete.
                if (unrespondedOnlineNodesRequests == 0)
                    setOnlineAndFreeResources();
            }
            }

            /**
             * Errors are ignored here; the fallback timer handles the case where no node answers.
             */
            public void errorHandler(Fault fault)
            {

            }
        }

    /**
     * IResponder for not first registration request, decrease unrespondedRequests, and adds remote node known nodes to current set
     */
    class OnlineNodeRegistratorResponder implements IResponder
    {
        public void responseHandler(Object adaptedObject)
            {
            synchronized(welmeto.cluster.Cluster.this)
            {
                NodeInfo remoteNode = (NodeInfo) ((Object[]) adaptedObject)[0];

                if (remoteNode == null)
                    return;

                knownNodes.add(remoteNode.getNodeAddress());
                registeredInNodes.add(remoteNode.getNodeAddress());

                for (String nodeAddress : remoteNode.getKnownNodes())
                {
                    if (!registeredInNodes.contains(nodeAddress)
                            && !nodeAddress.equals(currentStrAddress))
                    {
                        // Increments before the decrement below, so the count cannot reach zero
                        // while newly found nodes are still pending.
                        ++unrespondedOnlineNodesRequests;
                        if (Log.isLogging(ILoggingConstants.CLUSTERDEBUG))
                            Log.log(ILoggingConstants.CLUSTERDEBUG, "Send registration request to node - increase unrespondedRequests - " + unrespondedOnlineNodesRequests);
                        invokerPool.submit(new RemoteInvoker(nodeAddress, true, new OnlineNodeRegistratorResponder()));
                    }
                }

                decreaseUnrespondedRequests();

                if (Log.isLogging(ILoggingConstants.CLUSTERDEBUG))
                    Log.log(ILoggingConstants.CLUSTERDEBUG, "Successful message received from network - decrease unrespondedRequests " + unrespondedOnlineNodesRequests);
            }
        }

        /**
         * A failed registration counts as answered so start-up cannot stall on it.
         */
        public void errorHandler(Fault fault)
        {
            decreaseUnrespondedRequests();

            if (Log.isLogging(ILoggingConstants.CLUSTERDEBUG))
                Log.log(ILoggingConstants.CLUSTERDEBUG, "Error received from network " + fault.toString() + " decrease unrespondedRequests - " + unrespondedOnlineNodesRequests);
        }
    }

    /**
     * Class for registration invokation
     */
    class RemoteInvoker implements Runnable
    {
        private final String address;
        private final IResponder responder;
        /**
         * True only for registration requests, because only those were added to the counter.
         */
        private boolean decreaseRequestCounter;

        public RemoteInvoker(String address, boolean decreaseRequestCounter, IResponder responder)
        {
            this.decreaseRequestCounter = decreaseRequestCounter;
            this.address = address;
            this.responder = responder;
        }

        @Override
        public void run()
        {
            // Assumes the remote node listens on this node's configured port.
            String url = ClusterInvoker.getWelmetoURL("http", address, port, "welmeto.wo");

            WelmetoClient client = new WelmetoClient(url, TIMEOUT);

            try
            {
                client.invoke(Cluster.class.getName(), "registerOtherNodeInCluster", new Object[]{currentStrAddress, clusterName}, responder);
            }
            catch (Exception e)
            {
                // Handles the case where invoke throws before any responder callback.
                if (decreaseRequestCounter)
                {
                    decreaseUnrespondedRequests();
                    if (Log.isLogging(ILoggingConstants.CLUSTERDEBUG))
                        Log.log(ILoggingConstants.CLUSTERDEBUG, "Decrease unrespondedRequests because node is unreachable - " + unrespondedOnlineNodesRequests);
                }

                if (Log.isLogging(ILoggingConstants.CLUSTER))
                    Log.log(ILoggingConstants.CLUSTER,"Cluster node with address "+ address + " is unreachable, remote port assumed to be " + port + ". " + e);
            }
        }
    }

}
