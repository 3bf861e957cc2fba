/*
 * Captures this node's dynamic messaging destinations and polling subscribers, and recreates them
 * on another node. getInfo builds a two-entry map holding a DestinationInfo array and a
 * SubscriberInfo array. replicate reads the same keys and builds destinations before subscribers,
 * so that a subscriber's destination can already be found by name when SubscriberInfo.create looks
 * it up. A payload of the wrong shape throws IllegalArgumentException, while a failing single
 * entry is logged and skipped. The info classes keep their state in public fields and have
 * no-argument constructors, so they can be rebuilt field by field on the receiving node.
 */
package welmeto.cluster.synchronization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import welmeto.config.ORBConfig;
import welmeto.management.messaging.DestinationFactory;
import welmeto.messaging.v3.LongPollingSubscriber;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.messaging.v3.PollingSubscriber;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.core.DestinationManager;
import welmeto.v3types.core.IDestination;
import welmeto.writer.IUseDirectFieldAccess;

/**
 * Messaging replicator replicates the dynamic messaging destinations and the subscribers of the current node.
 */
public class MessagingReplicator implements IReplicator {
    /**
     * Map keys shared by getInfo and replicate; both nodes must use the same strings.
     */
    private static final String DESTINATION_INFO = "destination_info";
    private static final String SUBSCRIBER_INFO = "subscriber_info";

    public String getName() {
        return "MessagingReplicator";
    }

    /**
     * A null payload is only logged; anything other than a Map throws, which
     * ReplicationService.replicate catches and logs for this replicator.
     */
    public void replicate(Object replicationInfo) throws Exception {
        if (replicationInfo == null) {
            if (Log.isLogging(ILoggingConstants.INFO)) {
                Log.log(ILoggingConstants.INFO, getName() + ": no data to replicate. (null)");
            }
            return;
        }

        if (!(replicationInfo instanceof Map)) {
            throw new IllegalArgumentException(getName() + ": waiting for Map, received " + replicationInfo.getClass().getName());
        }

        Map replicationInfoMap = (Map) replicationInfo;

        // Destinations first: SubscriberInfo.create resolves its destination by name and calls
        // getName on the result.
        replicateDestinations(replicationInfoMap.get(DESTINATION_INFO));
        replicateSubscribers(replicationInfoMap.get(SUBSCRIBER_INFO));

    }

    /**
     * Example: two dynamic destinations and one polling subscriber give destination_info mapped to
     * a DestinationInfo[2] and subscriber_info mapped to a SubscriberInfo[1].
     */
    public Object getInfo() {
        Map info = new HashMap(2);
        info.put(DESTINATION_INFO, getDynamicDestinations());
        info.put(SUBSCRIBER_INFO, getSubscribers());
        return info;
    }

    /**
     * Asks the manager for subscribers by PollingSubscriber.class; each one is converted by the
     * SubscriberInfo constructor, which throws for any class other than exactly PollingSubscriber
     * or LongPollingSubscriber.
     */
    private static SubscriberInfo[] getSubscribers() {
        List<SubscriberInfo> replicationInfo = new ArrayList<SubscriberInfo>();

        SubscriptionsManager manager = SubscriptionsManager.getInstance();
        List<? extends Subscriber> destinationSubscribers = manager.getSubscribers(PollingSubscriber.class);
        for (Subscriber subscriber : destinationSubscribers) {
            replicationInfo.add(new SubscriberInfo(subscriber));
        }
        return replicationInfo.toArray(new SubscriberInfo[replicationInfo.size()]);
    }

    private static DestinationInfo[] getDynamicDestinations() {
        List<MessagingDestination> dynamicDestinations = DestinationFactory.getDynamicDestinations();
        // Sized to the list, and both branches below advance i, so every slot is filled exactly
        // once.
        DestinationInfo[] infos = new DestinationInfo[dynamicDestinations.size()];
        int i = 0;
        for (MessagingDestination destination : dynamicDestinations) {
            // A non-null jms property marks a JMS destination, which needs only its name; other
            // destinations also carry their message-service-handler property, possibly null.
            if (destination.getProperty("jms") != null) {
                infos[i++] = new DestinationInfo(DestinationInfo.JMS, destination.getName());
            } else {
                infos[i++] = new DestinationInfo(DestinationInfo.DEFAULT, destination.getName(), destination.getProperty("message-service-handler"));
            }
        }
        return infos;
    }


    private void replicateSubscribers(Object replicationInfo) {
        // A null payload or a zero-length array of any component type counts as nothing to do and
        // is tested before the type check.
        if (replicationInfo == null || (replicationInfo.getClass().isArray() && Array.getLength(replicationInfo) == 0)) {
            if (Log.isLogging(ILoggingConstants.INFO)) {
                Log.log(ILoggingConstants.INFO, getName() + "/Subscribers: no data to replicate.");
            }
            return;
        }

        // Any reference array passes, including SubscriberInfo[], because Java arrays are
        // covariant; a primitive array or non-array throws.
        if (!(replicationInfo instanceof Object[])) {
            throw new IllegalArgumentException(getName() + "/Subscribers: waiting for SubscriberInfo[], received " + replicationInfo.getClass().getName());
        }

        // arrays come over the wire as Object[] of SubscriberInfo
        DestinationManager manager = ORBConfig.getORBConfig().getDataServices().getDestinationManager();
        // A failing element, including one that is not a SubscriberInfo and fails the cast, is
        // logged and the loop goes on with the next.
        for (Object subscriber : (Object[]) replicationInfo) {
            try {
                ((SubscriberInfo) subscriber).create(manager);
            } catch (Exception e) {
                if (Log.isLogging(ILoggingConstants.EXCEPTION)) {
                    Log.log(ILoggingConstants.EXCEPTION, e);
                }
            }
        }
    }

    private void replicateDestinations(Object replicationInfo) {
        // Same empty and type rules as replicateSubscribers, applied to DestinationInfo entries.
        if (replicationInfo == null || (replicationInfo.getClass().isArray() && Array.getLength(replicationInfo) == 0)) {
            if (Log.isLogging(ILoggingConstants.INFO)) {
                Log.log(ILoggingConstants.INFO, getName() + "/Dynamic destinations: no data to replicate.");
            }
            return;
        }

        if (!(replicationInfo instanceof Object[])) {
            throw new IllegalArgumentException(getName() + "/Dynamic destinations: waiting for DestinationInfo[], received " + replicationInfo.getClass().getName());
        }

        // Each destination is created on its own; a failure is logged and the remaining ones are
        // still created.
        for (Object destination : (Object[]) replicationInfo) {
            try {
                ((DestinationInfo) destination).create();
            } catch (Exception e) {
                if (Log.isLogging(ILoggingConstants.EXCEPTION)) {
                    Log.log(ILoggingConstants.EXCEPTION, e);
                }
            }
        }
    }

    /**
     * Snapshot of one subscriber: its type code, DS id, client ids, subtopic, selector and
     * destination name, enough for createSubscriber to build an equivalent subscriber.
     */
    public static class SubscriberInfo implements IUseDirectFieldAccess {
        private static final int POLLING_SUBSCRIBER_TYPE = 0;
        private static final int LONG_POLLING_SUBSCRIBER_TYPE = 1;

        // public: IUseDirectFieldAccess objects travel with their public fields
        public String dsId;
        public String[] clientIds;
        public String subtopic;
        public String selectorName;
        public int type;
        public String destination;

        /**
         * Leaves every field at its default; the public fields are then set directly.
         */
        public SubscriberInfo() {
        }

        /**
         * getType runs first, so an unsupported subscriber class throws before any other field is
         * read.
         */
        public SubscriberInfo(Subscriber subscriber) {
            type = getType(subscriber.getClass());
            dsId = subscriber.getDSId();
            // Sized from getClientCount; per the Collection.toArray contract a larger array is
            // allocated if more ids are present.
            clientIds = subscriber.getClientIDs().toArray(new String[subscriber.getClientCount()]);
            subtopic = subscriber.getSubtopic();
            selectorName = subscriber.getStringSelector();
            destination = subscriber.getDestination().getName();
        }

        /**
         * Compares exact classes, so a subclass of either subscriber type is rejected.
         */
        private int getType(Class subscriberClass) {
            if (PollingSubscriber.class == subscriberClass) {
                return POLLING_SUBSCRIBER_TYPE;
            } else if (LongPollingSubscriber.class == subscriberClass) {
                return LONG_POLLING_SUBSCRIBER_TYPE;
            } else {
                throw new IllegalArgumentException("Not replicating subscriber " + subscriberClass.getName());
            }
        }

        public String getDsId() {
            return dsId;
        }

        public String[] getClientIds() {
            // Returns a copy, so callers cannot change the stored ids.
            return clientIds.clone();
        }

        public String getSubtopic() {
            return subtopic;
        }

        public String getSelectorName() {
            return selectorName;
        }

        /**
         * Groups subscribers of the given class by destination name. A destination with no
         * subscribers gets no entry; one whose subscribers are all of other classes maps to an
         * empty array. Example: destination A with one matching and one other subscriber, B with
         * none, gives A mapped to SubscriberInfo[1].
         */
        public static <T extends Subscriber> Map<String, SubscriberInfo[]> getSubscribers(Class<T> subscriberClass) {
            Map<String, SubscriberInfo[]> subscribersMap = new HashMap<String, SubscriberInfo[]>();
            SubscriptionsManager manager = SubscriptionsManager.getInstance();
            Hashtable<String, IDestination> destinations = ORBConfig.getORBConfig().getDataServices().getDestinationManager().getDestinations();
            for (IDestination destination : destinations.values()) {
                String destinationName = destination.getName();
                List<Subscriber> destinationSubscribers = manager.getSubscribers(destinationName);
                if (destinationSubscribers.size() == 0) {
                    continue;
                }
                List<SubscriberInfo> subscribers = new ArrayList<SubscriberInfo>(destinationSubscribers.size());
                for (Subscriber subscriber : destinationSubscribers) {
                    if (subscriberClass.isInstance(subscriber)) {
                        subscribers.add(new SubscriberInfo(subscriber));
                    }
                }
                subscribersMap.put(destinationName, subscribers.toArray(new SubscriberInfo[subscribers.size()]));
            }
            return subscribersMap;
        }

        /**
         * The stored type code picks the constructor; the DS id and each client id are then set on
         * the new subscriber in the order they were captured.
         */
        private Subscriber createSubscriber(IDestination destination) throws Exception {
            Subscriber subscriber;
            switch (type) {
                case POLLING_SUBSCRIBER_TYPE:
                    subscriber = new PollingSubscriber(selectorName, subtopic, destination);
                    break;
                case LONG_POLLING_SUBSCRIBER_TYPE:
                    subscriber = new LongPollingSubscriber(selectorName, subtopic, destination);
                    break;
                default:
                    throw new RuntimeException("Unknown subscriber type: " + type);
            }

            subscriber.setDSId(dsId);
            for (String clientId : clientIds) {
                subscriber.addClient(clientId);
            }
            return subscriber;
        }

        /**
         * Resolves the destination through the given manager, builds the subscriber and registers
         * it under its DS id and the resolved destination's name.
         */
        public void create(DestinationManager manager) throws Exception {
                IDestination destination = manager.getDestination(this.destination);
                Subscriber subscriber = createSubscriber(destination);
                SubscriptionsManager.getInstance().addSubscriber(dsId, destination.getName(), subscriber);
        }

        public String getDestination() {
            return destination;
        }
    }

    /**
     * Snapshot of one dynamic destination: its type code, name and, for the default type, an
     * optional service handler name.
     */
    public static class DestinationInfo implements IUseDirectFieldAccess {


        /**
         * Type codes kept in the type field and chosen in create; any other value makes create
         * throw.
         */
        public static final int DEFAULT = 0;
        public static final int JMS = 1;


        public int type;
        public String name;
        /**
         * Null for JMS destinations and for default destinations created without a handler.
         */
        public String serviceHandler;

        public DestinationInfo() {
        }

        public DestinationInfo(int type, String name) {
            this(type, name, null);
        }

        public DestinationInfo(int type, String name, String serviceHandler) {
            this.type = type;
            this.name = name;
            this.serviceHandler = serviceHandler;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getServiceHandler() {
            return serviceHandler;
        }

        public void create() throws Exception {
                switch (type) {
                    case DEFAULT: {
                        // A null handler selects the one-argument factory method, otherwise the
                        // handler name is passed along.
                        if (serviceHandler == null) {
                        DestinationFactory.createMessagingDestination(name);
                        } else {
                        DestinationFactory.createMessagingDestination(name, serviceHandler);
                    }
                        break;
                    }
                    // JMS destinations are recreated from their name alone; serviceHandler is
                    // ignored.
                    case JMS:
                        DestinationFactory.createJMSMessagingDestination(name);
                        break;
                    default:
                        throw new RuntimeException("Unknown destination type: " + type);
                }
        }


    }
}
