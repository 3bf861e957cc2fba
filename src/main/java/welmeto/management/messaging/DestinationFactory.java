package welmeto.management.messaging;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import welmeto.cluster.invoke.ClusterInvoker;
import welmeto.config.ConfigException;
import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.messaging.v3.IMessageStoragePolicy;
import welmeto.messaging.v3.MemoryStoragePolicy;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.messaging.v3.MessagingServiceHandler;
import welmeto.messaging.v3.cluster.ClusterMessagingServiceHandler;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.DestinationManager;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

/**
 * Works with messaging destination configuration, contains methods for creating destinations, setting
 * message handling policy for them, deleting them from server config
 */
public class DestinationFactory
{
  /**
   * Only static members are used, so no instances are created.
   */
  private DestinationFactory()
  {
  }

  /**
   * Creates new destination with id destinationId, that stores it's
   * messages in memory and has default implementation of service handler,
   * default message storage policy is welmeto.messaging.v3.MemoryStoragePolicy.class.
   * @param destinationId id of destination
   */
  public static String createMessagingDestination( String destinationId ) throws Exception
  {
    // Uses the in-memory MessagingServiceHandler; the storage policy falls back to
    // MemoryStoragePolicy in the next overload.
    return createMessagingDestination( destinationId, MessagingServiceHandler.class.getName() );
  }

  /**
   * Creates new destination with id destinationId, using implementation of service handler serviceHandlerImplementor
   * and using default memory message storage policy.
   * serviceHandlerImplementor must implement welmeto.v3types.core.IServiceHandler interface.
   * @throws IllegalArgumentException if the service handler cannot be configured
   */
  @SuppressWarnings( "unchecked" )
  public static String createMessagingDestination( String destinationId, String serviceHandlerImplementor ) throws Exception
  {
    return createMessagingDestination( destinationId, serviceHandlerImplementor, MemoryStoragePolicy.class );
  }

  /**
   * Creates new destination with id destinationId, that uses messageStoragePolicyClass for message management.
   * messageStoragePolicyClass must implement welmeto.messaging.v3.IMessageStoragePolicy interface.
   */
  public static String createMessagingDestination( String destinationId, Class<? extends IMessageStoragePolicy> messageStoragePolicyClass ) throws Exception
  {
    return createMessagingDestination( destinationId, MessagingServiceHandler.class.getName(), messageStoragePolicyClass );
  }

  /**
   * Creates new messaging destination with the JMS service handler and JMS message properties.
   * @param destinationId id of createdDestination
   */
  public static String createJMSMessagingDestination( String destinationId ) throws Exception
  {
    // JMS destinations carry a nested "jms" property table; FlexMessagingDestination reports type
    // "jms" whenever that key is present.
    MessagingDestination messagingDestination = new MessagingDestination( destinationId );

    Hashtable jmsProps = new Hashtable();
    jmsProps.put( "transacted-sessions", "false" );
    jmsProps.put( "acknowledge-mode", "AUTO_ACKNOWLEDGE" );
    jmsProps.put( "message-factory", "welmeto.messaging.v3.jms.JmsObjectMessageFactory" );
    jmsProps.put( "delivery-mode", "NOT_PERSISTENT" );
    jmsProps.put( "message-priority", "6" );
    // The JMS destination of the same name and "ConnectionFactory", from the default JNDI context
    // (jndi.properties or the container's), so that the id alone makes the destination.
    jmsProps.put( "initial-context-environment", "" );
    jmsProps.put( "connection-factory", "ConnectionFactory" );
    jmsProps.put( "destination-jndi-name", destinationId );

    Hashtable props = new Hashtable();
    props.put( "jms", jmsProps );
    props.put( "message-service-handler", "welmeto.messaging.v3.jms.JmsServiceHandler" );

    createDestination( destinationId, messagingDestination, props );

    IServiceHandler serviceHandler = messagingDestination.getServiceHandler();
    // Only cluster-aware handlers trigger replication, and only the id is sent to the other nodes.
    if( serviceHandler instanceof ClusterMessagingServiceHandler && !ClusterInvoker.isDistributedInvoke() )
      replicateToCluster( "createJMSMessagingDestination", new Object[]{ destinationId } );


    return destinationId;
  }

  /**
   * Creates new messaging destination with specified service handler and message storage policy class.
   * serviceHandlerClass must implement welmeto.v3types.core.IServiceHandler interface.
   * @param destinationId id of created destination
   * @param serviceHandlerClass existing implementation of service handler
   * @param messageStoragePolicyClass existing implementation of message storage policy
   * @throws ConfigException if config can not be updated
   */
  private static String createMessagingDestination( String destinationId, Class<? extends IServiceHandler> serviceHandlerClass, Class<? extends IMessageStoragePolicy> messageStoragePolicyClass ) throws ConfigException
  {
    return createMessagingDestination( destinationId, serviceHandlerClass.getName(), messageStoragePolicyClass );
  }

  public static String createMessagingDestination( String destinationId, String serviceHandlerImplementor, Class<? extends IMessageStoragePolicy> messageStoragePolicyClass ) throws ConfigException
  {
    MessagingDestination messagingDestination = new MessagingDestination( destinationId );

    Hashtable props = new Hashtable();
    // Both classes are stored by name; setConfigServiceHandler in createDestination resolves them
    // from these properties.
    props.put( "message-storage-policy", messageStoragePolicyClass.getName() );
    props.put( "message-service-handler", serviceHandlerImplementor );

    createDestination( destinationId, messagingDestination, props );

    IServiceHandler serviceHandler = messagingDestination.getServiceHandler();
    if( serviceHandler instanceof ClusterMessagingServiceHandler )
    {
      // A call that itself arrived through a cluster invoke is not replicated again, so nodes do
      // not re-broadcast it to each other.
      if( !ClusterInvoker.isDistributedInvoke() )
        replicateToCluster( "createMessagingDestination", new Object[]{ destinationId, serviceHandlerImplementor } );
    }

    return destinationId;
  }


  /**
   * Order matters here. Properties must be set before setConfigServiceHandler reads them. The
   * destination is added to the manager only after the handler is configured, so a failed handler
   * setup registers nothing.
   */
  private static void createDestination( String destinationId, MessagingDestination messagingDestination, Hashtable props ) throws ConfigException
  {
    // getDynamicDestinations checks only that this key is present, not its value.
    props.put( "dynamic-destination", "true" );
    messagingDestination.setProperties( props );
    // IllegalArgumentException is unchecked, so it reaches the caller even though only
    // ConfigException is declared.
    if( !messagingDestination.setConfigServiceHandler() )
      throw new IllegalArgumentException( "Destination is not properly configured. Destination '" + messagingDestination.getName() + "' cannot be registered" );

    DataServices data = ORBConfig.getORBConfig().getDataServices();
    data.getDestinationManager().addDestination( destinationId, messagingDestination );
    // This must come before getDestinationScope, which looks this channel up in ChannelRegistry
    // and throws if it is unknown.
    messagingDestination.setChannelName( "my-polling-amf" );

    //configure
    FlexMessagingServiceConfig messagingServiceConfig = ORBServerConfig.getFlexMessagingServiceConfig();
    FlexMessagingDestination destScope = FlexMessagingDestination.getDestinationScope( messagingDestination );
    messagingServiceConfig.addFlexMessagingDestination(destScope);
  }

  /**
   * If exists destination with id destinationId, this destination is removed.
   * If serviceHandler of removed destination is ClusterMessagingServiceHandler, method is propagated across all instances of cluster
   * @param destinationId id of destination that shall be removed
   * @throws ConfigException if config file can not be updated
   */
  @SuppressWarnings( "unchecked" )
  public static void removeDestination( String destinationId ) throws ConfigException
  {
    DataServices dataServices = ORBConfig.getORBConfig().getDataServices();
    DestinationManager destinationManager = dataServices.getDestinationManager();

    // The destination is removed from the running manager first, then from the messaging config,
    // then on other cluster nodes.
    IDestination removedDestination = destinationManager.removeDestination( destinationId );

    //update config
    FlexMessagingServiceConfig messagingServiceConfig = ORBServerConfig.getFlexMessagingServiceConfig();
    messagingServiceConfig.deleteFlexMessagingDestination( destinationId );

    // The removed instance's handler decides whether the removal is replicated.
    IServiceHandler serviceHandler = removedDestination == null ? null : removedDestination.getServiceHandler();
    if( serviceHandler instanceof ClusterMessagingServiceHandler && !ClusterInvoker.isDistributedInvoke() )
      replicateToCluster( "removeDestination", new Object[]{ destinationId } );
  }

  @SuppressWarnings( "unchecked" )
  public static List<MessagingDestination> getDynamicDestinations()
  {
    DataServices dataServices = ORBConfig.getORBConfig().getDataServices();
    DestinationManager destMgr = dataServices.getDestinationManager();

    List<MessagingDestination> dynaTable = new ArrayList<MessagingDestination>();

    Hashtable destinations = destMgr.getDestinations();

    for( Object o : destinations.values() )
    {
      IDestination dest = (IDestination)o;
      if( dest instanceof MessagingDestination && dest.getProperties().containsKey( "dynamic-destination" ))
      {
        dynaTable.add( (MessagingDestination)dest );
      }
    }

    return dynaTable;
  }

  private static void replicateToCluster( String method, Object[] args )
  {
    // Cluster nodes are asked to run the public static method of this class with the given name
    // and arguments.
    ClusterInvoker.invoke( DestinationFactory.class.getName(), method, args );
  }

}
