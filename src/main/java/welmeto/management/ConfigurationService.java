/*
 * Exposes the server's configuration editing operations through one class with no fields. Each
 * method gets a configurator from its static getInstance() and forwards the call, returning that
 * configurator's result unchanged. Methods are grouped by configuration area, and many areas
 * follow a list, add, update (old value plus new value) and delete pattern. Since nothing is held
 * here, every call sees whatever state the configurator holds at that moment, and any required
 * call order is set by the configurators. Only deleteClassMapping, getServiceRoles,
 * getServiceChannels and getServiceActivators do more than forward a single call.
 */
package welmeto.management;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import welmeto.config.ChannelRegistry;
import welmeto.config.ConfigException;
import welmeto.config.ORBServerConfig;
import welmeto.exceptions.ServiceException;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.configuration.abstractclassmapping.AbstractClassMappingConfigurator;
import welmeto.management.configuration.abstractclassmapping.AbstractClassMappingItem;
import welmeto.management.configuration.classmapping.ClassMappingConfigurator;
import welmeto.management.configuration.classmapping.ClassMappingItem;
import welmeto.management.configuration.clustering.ClusteringConfigurator;
import welmeto.management.configuration.codegeneration.ActionScriptMapping;
import welmeto.management.configuration.codegeneration.CodeGenerationConfigurator;
import welmeto.management.configuration.codegeneration.CodeGenerationSettings;
import welmeto.management.configuration.codegeneration.SilverLightMapping;
import welmeto.management.configuration.customserializers.CustomSerializer;
import welmeto.management.configuration.customserializers.CustomSerializersConfigurator;
import welmeto.management.configuration.destinations.DestinationsConfigurator;
import welmeto.management.configuration.destinations.ServiceDestination;
import welmeto.management.configuration.generalsettings.GeneralSettingsConfigurator;
import welmeto.management.configuration.generalsettings.GenericSettingsDefinition;
import welmeto.management.configuration.invocation.InvocationConfigurator;
import welmeto.management.configuration.invocation.ObserverDescription;
import welmeto.management.configuration.invokers.InvokersConfigurator;
import welmeto.management.configuration.logging.LoggingCategory;
import welmeto.management.configuration.logging.LoggingConfigurator;
import welmeto.management.configuration.serialization.SerializationConfigurator;
import welmeto.management.configuration.serialization.SerializationSettings;
import welmeto.management.configuration.serviceactivators.ActivatorDescription;
import welmeto.management.configuration.serviceactivators.ActivatorsConfigurator;
import welmeto.management.configuration.servicealiasing.ServiceAlias;
import welmeto.management.configuration.servicealiasing.ServiceAliasingConfigurator;
import welmeto.management.configuration.servicebrowsers.AssemblyPreferences;
import welmeto.management.configuration.servicebrowsers.ServiceBrowserConfigurator;
import welmeto.management.configuration.servicebrowsers.ServiceBrowserDefinition;
import welmeto.management.configuration.servicefactories.ServiceFactoriesConfigurator;
import welmeto.management.configuration.servicefactories.ServiceFactory;
import welmeto.management.configuration.websockets.WebSocketServer;
import welmeto.management.configuration.websockets.WebSocketsConfigurator;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.log.policies.ILoggingPolicy;
import welmeto.v3types.core.Channel;

/**
 * Has no fields and only the implicit constructor, so separate instances behave the same and all
 * shared state lives in the configurators it reaches through getInstance().
 */
public class ConfigurationService
{

  /* LogFile configurator */

  public Hashtable getLoggingPolicy()
  {
    // The raw Hashtable carries no key or value types at this layer, so callers must know the
    // layout LoggingConfigurator puts in it.
    return LoggingConfigurator.getInstance().getLoggingPolicy();
  }

  public List<String> getFileList()
  {
    return LoggingConfigurator.getInstance().getFileList();
  }

  /**
   * fileName is passed on as given; no null or existence check happens in this class, so an
   * unknown name is handled, or not, by the configurator.
   */
  public Hashtable getFileParams( String fileName )
  {
    return LoggingConfigurator.getInstance().getFileParams( fileName );
  }

  /**
   * page is forwarded unchecked, so the numbering of the first page and the handling of a page
   * past the end are decided by the configurator.
   */
  public String getLog( String logName, int page )
  {
    return LoggingConfigurator.getInstance().getLog( logName, page );
  }

  /**
   * The returned String comes straight from LoggingConfigurator; this method adds no formatting or
   * status of its own.
   */
  public String setLoggingPolicy( ILoggingPolicy policy )
  {
    return LoggingConfigurator.getInstance().setLoggingPolicy( policy );
  }

  public ArrayList<LoggingCategory> getLoggingCategories()
  {
    return LoggingConfigurator.getInstance().getLoggingCategories();
  }

  /**
   * Returns nothing and declares no checked exception, so a failed update can only reach the
   * caller as an unchecked exception from the configurator.
   */
  public void updateLoggingCategory( LoggingCategory category )
  {
    LoggingConfigurator.getInstance().updateLoggingCategory( category );
  }

  /* ClassMapping configurator */

  public ArrayList<ClassMappingItem> getClassMappings()
  {
    return ClassMappingConfigurator.getInstance().getClassMappings();
  }

  /**
   * Exceptions from creation reach the caller as thrown, unlike delete below, which wraps them.
   */
  public ClassMappingItem addClassMapping( final ClassMappingItem item ) throws Exception
  {
    return ClassMappingConfigurator.getInstance().create( item );
  }

  /**
   * Takes the existing item alongside its replacement, the same old/new pairing used by the other
   * update methods below; how the old item is matched is up to the configurator.
   */
  public void updateClassMapping( final ClassMappingItem oldClassMapping, final ClassMappingItem newClassMapping ) throws Exception
  {
    ClassMappingConfigurator.getInstance().update( oldClassMapping, newClassMapping );
  }

  /**
   * Delete differs from add and update: any failure is caught, logged at EXCEPTION level and
   * rethrown unchecked, so the caller learns that the mapping was not removed.
   */
  public void deleteClassMapping( final ClassMappingItem classMapping )
  {
    try
    {
      ClassMappingConfigurator.getInstance().delete( classMapping );
    }
    catch( Exception e )
    {
      // The level check guards only the log call; the rethrow on the next line happens whether or
      // not EXCEPTION logging is on.
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "unable to delete class mapping", e );
      // The original exception is kept as the cause, so the configurator's reason for the failure
      // stays visible above this wrapper.
      throw new RuntimeException( "unable to delete class mapping", e );
    }
  }

  /* ServiceAliasing configurator */

  public ArrayList<ServiceAlias> getServiceAliases()
  {
    return ServiceAliasingConfigurator.getInstance().getServiceAliases();
  }

  /**
   * Returns whatever create() returns, which need not be the same object that was passed in.
   */
  public ServiceAlias addServiceAlias( final ServiceAlias item ) throws Exception
  {
    return ServiceAliasingConfigurator.getInstance().create( item );
  }

  public void updateServiceAlias( final ServiceAlias oldValue, final ServiceAlias newValue ) throws Exception
  {
    ServiceAliasingConfigurator.getInstance().update( oldValue, newValue );
  }

  /**
   * Unlike deleteClassMapping, failures here propagate as thrown and nothing is logged by this
   * class.
   */
  public void deleteServiceAlias( final ServiceAlias serviceAlias ) throws Exception
  {
    ServiceAliasingConfigurator.getInstance().delete( serviceAlias );
  }

  /* ServiceFactories configurator */

  public ArrayList<ServiceFactory> getServiceFactories()
  {
    return ServiceFactoriesConfigurator.getInstance().getServiceFactories();
  }

  /**
   * Factories use the same create, update and delete calls as service aliases, with checked
   * exceptions passed straight through.
   */
  public ServiceFactory addServiceFactory( final ServiceFactory item ) throws Exception
  {
    return ServiceFactoriesConfigurator.getInstance().create( item );
  }

  public void updateServiceFactory( final ServiceFactory oldValue, final ServiceFactory newValue ) throws Exception
  {
    ServiceFactoriesConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteServiceFactory( final ServiceFactory item ) throws Exception
  {
    ServiceFactoriesConfigurator.getInstance().delete( item );
  }

  /* AbstractClassMapping configurator */

  public ArrayList<AbstractClassMappingItem> getAbstractClassMappings()
  {
    return AbstractClassMappingConfigurator.getInstance().getAbstractClassMappings();
  }

  public AbstractClassMappingItem addAbstractClassMapping( final AbstractClassMappingItem item ) throws Exception
  {
    // Abstract class mappings follow the same create, update and delete pairing, and the created
    // item comes back from the configurator.
    return AbstractClassMappingConfigurator.getInstance().create( item );
  }

  public void updateAbstractClassMapping( final AbstractClassMappingItem oldValue, final AbstractClassMappingItem newValue ) throws Exception
  {
    AbstractClassMappingConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteAbstractClassMapping( final AbstractClassMappingItem item ) throws Exception
  {
    AbstractClassMappingConfigurator.getInstance().delete( item );
  }

  /* CustomSerializers configurator */

  public ArrayList<CustomSerializer> getCustomSerializers()
  {
    return CustomSerializersConfigurator.getInstance().getCustomSerializers();
  }

  public CustomSerializer addCustomSerializer( final CustomSerializer item ) throws Exception
  {
    // Custom serializers use the same pattern; the caller should keep the returned item rather
    // than the argument.
    return CustomSerializersConfigurator.getInstance().create( item );
  }

  public void updateCustomSerializer( final CustomSerializer oldValue, final CustomSerializer newValue ) throws Exception
  {
    CustomSerializersConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteCustomSerializer( final CustomSerializer item ) throws Exception
  {
    CustomSerializersConfigurator.getInstance().delete( item );
  }

  /* Destinations configurator */

  public ArrayList<ServiceDestination> getServiceDestinations() throws ConfigException
  {
    // Declares ConfigException instead of the broader Exception declared by the other list
    // getters, and calls the configurator's getDestinations.
    return DestinationsConfigurator.getInstance().getDestinations();
  }

  public ServiceDestination addServiceDestination( final ServiceDestination item ) throws Exception
  {
    return DestinationsConfigurator.getInstance().create( item );
  }

  public void updateServiceDestination( final ServiceDestination oldValue, final ServiceDestination newValue ) throws Exception
  {
    DestinationsConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteServiceDestination( final ServiceDestination item ) throws Exception
  {
    DestinationsConfigurator.getInstance().delete( item );
  }

  public ArrayList<String> getServiceRoles()
  {
    // The roles provider is reached through the security section of the ORB configuration on every
    // call, so the result reflects the provider's roles at that moment.
    final String[] roles = ORBServerConfig.getORBConfig().getSecurity().getRolesProvider().getRoles();
    final ArrayList<String> returnArray = new ArrayList<String>();
    // Collections.addAll copies the array elements in order into a new mutable list; an empty
    // array yields an empty list.
    Collections.addAll( returnArray, roles );
    return returnArray;
  }

  public ArrayList<String> getServiceChannels()
  {
    final ArrayList<Channel> channels = ChannelRegistry.getInstance().getChannels();

    final ArrayList<String> channelNames = new ArrayList<String>();
    // The fixed entry is added before any registry channel, so a registry holding channels a and b
    // gives [default channel, a, b], and an empty registry gives just [default channel].
    channelNames.add( "default channel" );
    for( Channel channel : channels )
      channelNames.add( channel.getId() );
    return channelNames;
  }

  /* GeneralSettings configurator */

  public GenericSettingsDefinition getGeneralSettings()
  {
    return GeneralSettingsConfigurator.getInstance().getGenericSettings();
  }

  /**
   * The boolean returned is the configurator's result, and IOException from it reaches the caller
   * unchanged.
   */
  public boolean enableHotDeployment( final boolean enable ) throws IOException
  {
    return GeneralSettingsConfigurator.getInstance().enableHotDeployment( enable );
  }

  public String setCompressionAlgorithm( final String compressionAlgorithm ) throws IOException
  {
    return GeneralSettingsConfigurator.getInstance().setCompressionAlgorithm( compressionAlgorithm );
  }

  /**
   * threshold is forwarded without a range check here, so zero or negative values are accepted or
   * rejected by the configurator.
   */
  public int setThreshold( final int threshold ) throws IOException
  {
    return GeneralSettingsConfigurator.getInstance().setThreshold( threshold );
  }

  public boolean enableInstrumentation( final boolean enable ) throws IOException
  {
    return GeneralSettingsConfigurator.getInstance().enableInstrumentation( enable );
  }

  /* Invocation configurator */

  public List<ObserverDescription> getInvocationObservers() throws Exception
  {
    return InvocationConfigurator.getInstance().getList();
  }

  public ObserverDescription addInvocationObserver( final ObserverDescription item ) throws Exception
  {
    return InvocationConfigurator.getInstance().add( item );
  }

  public Boolean updateInvocationObserver( final ObserverDescription oldValue, final ObserverDescription newValue ) throws Exception
  {
    // Unlike the other update methods this one returns a value: the Boolean from checkedUpdate is
    // passed back as is, giving the caller the configurator's outcome.
    return InvocationConfigurator.getInstance().checkedUpdate( oldValue, newValue );
  }

  public void deleteInvocationObserver( final ObserverDescription item ) throws Exception
  {
    InvocationConfigurator.getInstance().remove( item );
  }

  /*
   Service Invokers configurator
  */

  public List<String> getServiceInvokers() throws Exception
  {
    return InvokersConfigurator.getInstance().getList();
  }

  public String addServiceInvoker( final String item ) throws Exception
  {
    return InvokersConfigurator.getInstance().add( item );
  }

  /**
   * Declares only IOException, while add and the list getter for invokers declare Exception.
   */
  public void updateServiceInvoker( final String oldValue, final String newValue ) throws IOException
  {
    InvokersConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteServiceInvoker( final String item ) throws IOException
  {
    InvokersConfigurator.getInstance().remove( item );
  }

  /**
   * requestedPosition is passed through with no bounds check, and no checked exception is
   * declared, so a bad position can surface only as an unchecked exception.
   */
  public void updateInvokersSequence( final String invokerDescription, int requestedPosition )
  {
    InvokersConfigurator.getInstance().updateInvokersSequence( invokerDescription, requestedPosition );
  }


   /*
    *  Service Activators configurator
    */

  public ActivatorDescription[] getServiceActivators()
  {
    final List<ActivatorDescription> activatorDescriptions = ActivatorsConfigurator.getInstance().getList();
    // An array sized exactly to the list is filled in place by toArray, so the result has the
    // list's length; an empty list gives a zero-length array.
    return activatorDescriptions.toArray( new ActivatorDescription[activatorDescriptions.size()] );
  }

  public ActivatorDescription addServiceActivator( ActivatorDescription item ) throws IOException
  {
    // Declares only IOException, while update and delete for activators declare Exception.
    return ActivatorsConfigurator.getInstance().add( item );
  }

  public void updateServiceActivator( final ActivatorDescription oldValue, final ActivatorDescription newValue ) throws Exception
  {
    ActivatorsConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteServiceActivator( final ActivatorDescription item ) throws Exception
  {
    ActivatorsConfigurator.getInstance().remove( item );
  }

   /* Serialization configurator */

  public SerializationSettings getSerializationSettings() throws Exception
  {
    return SerializationConfigurator.getInstance().getSerializationSettings();
  }

  public boolean enablePrivatFieldSerialization( final boolean enable ) throws IOException
  {
    return SerializationConfigurator.getInstance().enablePrivateFieldSerialization( enable );
  }

  public boolean enableCollectionsAsArrayCollections( final boolean enable ) throws IOException
  {
    return SerializationConfigurator.getInstance().enableCollectionsAsArrayCollections( enable );
  }

  public String setPrefix( final String prefix ) throws IOException
  {
    return SerializationConfigurator.getInstance().setPrefix( prefix );
  }

  /**
   * Keyword add, update and delete map to the serialization configurator's generic add, update and
   * remove, separate from the named setters above.
   */
  public String addKeyword( final String item ) throws Exception
  {
    return SerializationConfigurator.getInstance().add( item );
  }

  public void updateKeyword( final String oldValue, final String newValue ) throws Exception
  {
    SerializationConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteKeyword( final String item ) throws Exception
  {
    SerializationConfigurator.getInstance().remove( item );
  }

  /**
   * enumSerializationType is forwarded as a raw string with no validation here and no checked
   * exception declared.
   */
  public String serializeEnumAs( String enumSerializationType )
  {
    return SerializationConfigurator.getInstance().serializeEnumAs( enumSerializationType );
  }

  /* Code generation configurator */

  public List<String> getServiceBrowserNames()
  {
    return CodeGenerationConfigurator.getInstance().getServiceBrowserNames();
  }

  public CodeGenerationSettings getCodeGenerationSettings() throws ServiceException
  {
    return CodeGenerationConfigurator.getInstance().getCodeGenerationSettings();
  }

  public boolean enableDynamicDestinations( final boolean enable ) throws IOException
  {
    return CodeGenerationConfigurator.getInstance().enableDynamicDestinations( enable );
  }

  public boolean enableWelmeToAuthentication( final boolean enable ) throws IOException
  {
    return CodeGenerationConfigurator.getInstance().enableWelmeToAuthentication( enable );
  }

  /**
   * Code generation formats, like the type mappings below, declare IOException for add, update and
   * delete rather than Exception.
   */
  public CodegenFormat addCodegenFormat( final CodegenFormat item ) throws IOException
  {
    return CodeGenerationConfigurator.getInstance().addCodegenFormat( item );
  }

  public void updateCodegenFormat( final CodegenFormat oldValue, final CodegenFormat newValue ) throws IOException
  {
    CodeGenerationConfigurator.getInstance().updateCodegenFormat( oldValue, newValue );
  }

  public void deleteCodegenFormat( final CodegenFormat item ) throws IOException
  {
    CodeGenerationConfigurator.getInstance().deleteCodegenFormat( item );
  }

  public ActionScriptMapping addNetToASType( final String net, final String as ) throws IOException
  {
    return CodeGenerationConfigurator.getInstance().addNetToASType( net, as );
  }

  /**
   * Only the old type name identifies the entry, while both a new name and a new target type are
   * supplied, so renaming and retargeting happen in one call.
   */
  public void updateNetToASType( final String oldNet, final String newNet, final String newAS ) throws IOException
  {
    CodeGenerationConfigurator.getInstance().updateNetToASType( oldNet, newNet, newAS );
  }

  public void deleteNetToASType( final String netType ) throws IOException
  {
    CodeGenerationConfigurator.getInstance().deleteNetToASType( netType );
  }

  /**
   * These three methods declare no checked exceptions, unlike their counterparts above that
   * declare IOException.
   */
  public SilverLightMapping addNetToSLType( String netType, String slType )
  {
    return CodeGenerationConfigurator.getInstance().addNetToSLType( netType, slType );
  }

  public void updateNetToSLType( final String oldNet, final String newNet, final String newSL )
  {
    CodeGenerationConfigurator.getInstance().updateNetToSLType( oldNet, newNet, newSL );
  }

  public void deleteNetToSLType( final String netType )
  {
    CodeGenerationConfigurator.getInstance().deleteNetToSLType( netType );
  }


   /* Service Browser configurator */

  public List<ServiceBrowserDefinition> getServiceBrowsers() throws Exception
  {
    return ServiceBrowserConfigurator.getInstance().getList();
  }

  public List<AssemblyPreferences> getAssembliesPreferences()
  {
    return ServiceBrowserConfigurator.getInstance().getAssembliesPreferences();
  }

  public ServiceBrowserDefinition addServiceBrowser( final ServiceBrowserDefinition item ) throws Exception
  {
    return ServiceBrowserConfigurator.getInstance().add( item );
  }

  public void updateServiceBrowser( final ServiceBrowserDefinition oldValue, final ServiceBrowserDefinition newValue ) throws Exception
  {
    ServiceBrowserConfigurator.getInstance().update( oldValue, newValue );
  }

  public void deleteServiceBrowser( final ServiceBrowserDefinition item ) throws Exception
  {
    ServiceBrowserConfigurator.getInstance().remove( item );
  }

  /**
   * The name and flag are forwarded together; this class does not check that the name refers to a
   * known assembly.
   */
  public void excludeAssembly( final String name, final boolean exclude ) throws Exception
  {
    ServiceBrowserConfigurator.getInstance().excludeAssembly( name, exclude );
  }

   /*
CLUSTERING CONFIGURATOR
*/

  public List<String> getClusteringNodes() throws Exception
  {
    return ClusteringConfigurator.getInstance().getList();
  }

  /**
   * The clustering methods take plain String node values rather than description objects, and
   * update pairs the current value with its replacement.
   */
  public void updateClusterNode( String valueToUpdate, String newValue ) throws Exception
  {
    ClusteringConfigurator.getInstance().update( valueToUpdate, newValue );
  }

  public void deleteClusterNode( final String value ) throws Exception
  {
    ClusteringConfigurator.getInstance().remove( value );
  }

  public String addClusteringNode( final String item ) throws Exception
  {
    return ClusteringConfigurator.getInstance().add( item );
  }

  public void setClusterName( final String clName ) throws Exception
  {
    ClusteringConfigurator.getInstance().setClusterName( clName );
  }

  /**
   * The port arrives as a String but getClusterPort returns an int, so any parsing or validation
   * of the string falls to the configurator.
   */
  public void setClusterPort( final String port ) throws Exception
  {
    ClusteringConfigurator.getInstance().setClusterPort( port );
  }

  public String getClusterName()
  {
    return ClusteringConfigurator.getInstance().getClusterName();
  }

  public int getClusterPort()
  {
    return ClusteringConfigurator.getInstance().getClusterPort();
  }

  /*
WEB SOCKET SERVERS CONFIGURATOR
*/

  public List<WebSocketServer> getWebSocketServers()
  {
    return WebSocketsConfigurator.getInstance().getList();
  }

  public void deleteWebSocketServer( final WebSocketServer serverToDelete ) throws Exception
  {
    WebSocketsConfigurator.getInstance().remove( serverToDelete );
  }

  public void updateWebSocketServer( WebSocketServer oldServer, WebSocketServer newServer ) throws Exception
  {
    WebSocketsConfigurator.getInstance().update( oldServer, newServer );
  }

  /**
   * Returns what the configurator's add returns, in line with the other add methods of this class.
   */
  public WebSocketServer addWebSocketServer( final WebSocketServer serverToAdd ) throws Exception
  {
    return WebSocketsConfigurator.getInstance().add( serverToAdd );
  }
}
