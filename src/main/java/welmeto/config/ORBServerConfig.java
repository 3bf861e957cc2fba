/*
 * Builds and holds the server-wide configuration: one of the static entry points constructs the
 * instance, which stores itself in the inherited singleton, and init() parses the XML supplied by
 * the start-up mode into a DOM tree that every section object configures itself from, or applies
 * defaults when the file is not found. Static getters read sections off that shared singleton at
 * call time. Each getORBConfig call also asks a hot-deploy watcher whether the file changed and,
 * if so, re-runs init() and restarts the background build of the Flex dynamic service. Flex
 * settings come from a WEB-INF/flex directory derived from the servlet context or the
 * configuration resource location.
 */
package welmeto.config;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import welmeto.activation.Activators;
import welmeto.handler.Handlers;
import welmeto.protocols.ProtocolRegistry;
import welmeto.security.AclConfig;
import welmeto.security.ORBSecurity;
import welmeto.security.SecurityConfig;
import welmeto.util.ClassLoaders;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.watcher.HotDeployWatcher;

/**
 * Process-wide WelmeTo server configuration, kept as the single ORBConfig.singleton instance. Each
 * configuration area has its own section object, and init() rebuilds all of them.
 */
public final class ORBServerConfig extends ORBConfig {

    private static final Lock configurationInProgress = new ReentrantLock();
    /**
     * Static and shared by every instance; the constructor overwrites it with whatever context it
     * receives, including null, and setServletConfig fills it in only while it is still null.
     */
    private static ServletContext servletContext;
    /**
     * Set only through setServletConfig, so getServletConfig returns null until that has run.
     */
    private ServletConfig servletConfig;
    /**
     * Parsed configuration tree, null when loading raised FileNotFoundException; saveConfig hands
     * this same object back to the start-up mode for writing.
     */
    private Document configDoc;
    /**
     * Set to true by init() when no document was loaded and never cleared afterwards, so such an
     * instance never creates a watcher and never reloads.
     */
    private boolean defaultSetup;
    /**
     * Obtained lazily from startUpMode while hot deploy is enabled; checkConfigModifications polls
     * it for changes and saveConfig updates it after writing.
     */
    private HotDeployWatcher welmetoConfigWatcher;

    /**
     * Section objects are replaced with fresh instances on every init() run, so references taken
     * before a reload keep pointing at the old settings.
     */
    private AclConfig aclConfig;
    private SecurityConfig securityConfig;
    private WebServicesConfig webServicesConfig;
    private InspectorsConfig inspectorsConfig;
    private InvokersConfig invokersConfig;
    private CustomSerializersConfig customSerializersConfig;
    private ActivatorsConfig activatorsConfig;
    private NamedServicesConfig servicesConfig;
    private SerializationIgnoreListConfig ignoreListConfig;
    private ResultSetConfig resultSetConfig;
    private ProtocolsConfig protocolsConfig;
    /**
     * Created once with the instance and, unlike the section fields, not replaced when init()
     * re-runs.
     */
    private ObjectFactories objectFactories = new ObjectFactories();
    private BusinessIntelligenceConfig businessIntelligenceConfig;
    private CodegenConfig codegenConfig;
    private ServiceBrowsersConfig serviceBrowsersConfig;
    private GeneralSettingsConfig generalSettingsConfig;
    private InvocationConfig invocationConfig;
    private FlexMessagingDescriptionsConfig flexMessagingDescriptionsConfig;
    private CrossOriginConfig crossOriginConfig;
    private DeploymentHandler deploymentHandler;
    private WebSocketServerConfig webSocketConfig;
    private ClusterConfig cluster;

    /**
     * Rebuilt synchronously in init(); the static Flex getters throw ConfigException while these
     * are null.
     */
    private FlexRemotingServiceConfig flexRemotingServiceConfig = null;
    private FlexMessagingServiceConfig flexMessagingServiceConfig = null;
    /**
     * Assigned only by the background thread in configureFlexDynamicService; volatile so request
     * threads see the object once that thread publishes it.
     */
    private volatile FlexDynamicServiceConfig flexDynamicServiceConfig;

    /**
     * Chosen by the constructor from StartUpMode.configSettingsMode(); it supplies the
     * configuration bytes, the watcher and saving, and is shared across instances.
     */
    public static IConfigMode startUpMode;

    /**
     * These runtime registries are recreated at the top of every init() run.
     */
    private ORBSecurity security;

    private Handlers handlers;

    private ProtocolRegistry protocolRegistry;

    private Activators activators;

    /**
     * Reached only through the static entry points. The instance is published as the singleton
     * before init() runs, so the static getters in this class already resolve to it during
     * initialization.
     */
    private ORBServerConfig( ServletContext context ) throws Exception
    {
        try
        {
            servletContext = context;

            startUpMode = StartUpMode.configSettingsMode();
            singleton = this;

            init();
        }
        catch( Throwable t )
        {
            // Any failure, checked or not, is printed and rethrown as a RuntimeException that
            // carries only the original message. The half-built instance is withdrawn, so the next
            // call builds the configuration again.
            t.printStackTrace();
            singleton = null;
            throw new RuntimeException( t.getMessage() );
        }
    }

    /**
     * Runs at construction and again on each detected file change. Every section is newly created
     * first and configured afterwards, so in a default setup the sections that get no defaults
     * still exist as objects instead of null. The sequence is parse, merge properties, configure
     * sections, configure the start-up mode, then watcher, ACL and Flex settings.
     */
    @Override
    void init() throws Exception
    {
        super.init();

        protocolRegistry = new ProtocolRegistry();
        security = new ORBSecurity();
        handlers = new Handlers();
        activators = new Activators();

        try
        {
            // A missing configuration file leads to the default setup instead of an error; any
            // other IOException from loading or parsing propagates out of init().
            configDoc = loadConfigDoc();
        }
        catch( FileNotFoundException exception )
        {}

        loggingConfig = LoggingConfig.getInstance();

        protocolsConfig = new ProtocolsConfig();
        classMappingConfig = new ClassMappingConfig();
        webServicesConfig = new WebServicesConfig();
        ignoreListConfig = new SerializationIgnoreListConfig();
        resultSetConfig = new ResultSetConfig();
        servicesConfig = new NamedServicesConfig();
        securityConfig = new SecurityConfig();
        objectFactoryConfig = new ObjectFactoryConfig();
        abstractMappingsConfig = new AbstractMappingsConfig();
        inspectorsConfig = new InspectorsConfig();
        invokersConfig = new InvokersConfig();
        customSerializersConfig = new CustomSerializersConfig();
        activatorsConfig = new ActivatorsConfig();
        serializationConfig = new SerializationConfigHandler();
        serviceBrowsersConfig = new ServiceBrowsersConfig();
        businessIntelligenceConfig = new BusinessIntelligenceConfig();
        codegenConfig = new CodegenConfig();
        generalSettingsConfig = new GeneralSettingsConfig();
        invocationConfig = new InvocationConfig();
        flexMessagingDescriptionsConfig = new FlexMessagingDescriptionsConfig();
        crossOriginConfig = new CrossOriginConfig();
        deploymentHandler = new DeploymentHandler();
        webSocketConfig = new WebSocketServerConfig();
        cluster = new ClusterConfig();

        // The document's first child is the root handed to processProperties and then to each
        // section in the order listed.
        if( configDoc != null )
        {
            Node root = configDoc.getFirstChild();

            processProperties( root );

            loggingConfig.configure( root );
            protocolsConfig.configure( root );
            classMappingConfig.configure( root );
            webServicesConfig.configure( root );
            ignoreListConfig.configure( root );
            resultSetConfig.configure( root );
            servicesConfig.configure( root );
            securityConfig.configure( root );
            objectFactoryConfig.configure( root );
            abstractMappingsConfig.configure( root );
            inspectorsConfig.configure( root );
            invokersConfig.configure( root );
            customSerializersConfig.configure( root );
            activatorsConfig.configure( root );
            serializationConfig.configure( root );
            serviceBrowsersConfig.configure( root );
            businessIntelligenceConfig.configure( root );
            codegenConfig.configure( root );
            generalSettingsConfig.configure( root );
            invocationConfig.configure( root );
            flexMessagingDescriptionsConfig.configure( root );
            crossOriginConfig.configure( root );
            deploymentHandler.configure( root );
            webSocketConfig.configure( root );
            cluster.configure( root );
        }
        else
        {
            // Without a document only the logging, class mapping, abstract mapping and object
            // factory sections receive defaults; the rest stay as freshly constructed.
            defaultSetup = true;

            loggingConfig.setupDefault();
            classMappingConfig.setupDefault();
            abstractMappingsConfig.setupDefault();
            objectFactoryConfig.setupDefault();
        }

        // Runs in both branches, after every section object exists.
        startUpMode.configure();

        // A watcher is made when a file was loaded and hot deploy is enabled, or on the first check
        // after hot deploy was switched on from the console.
        if( !defaultSetup && generalSettingsConfig.isHotDeploy() )
        {
            welmetoConfigWatcher = startUpMode.getWatcher();
        }

        // ACL settings are read from the servlet context rather than from the parsed document, so
        // they are rebuilt even in the default setup.
        aclConfig = new AclConfig();
        aclConfig.configure( servletContext );

        // All three Flex services read the directory computed by getFlexConfigPath(); the proxy
        // service object is configured but not kept in a field.
        flexRemotingServiceConfig = new FlexRemotingServiceConfig();
        flexRemotingServiceConfig.configure( getFlexConfigPath() );

        flexMessagingServiceConfig = new FlexMessagingServiceConfig();
        flexMessagingServiceConfig.configure( getFlexConfigPath() );

        new FlexProxyServiceConfig().configure( getFlexConfigPath() );
    }

    /**
     * Resolves the application root and appends "/WEB-INF/flex". Without a servlet context the
     * root is the working directory, giving "./WEB-INF/flex"; when the context's real path is null
     * the root is derived from the configuration resource instead.
     */
    public String getFlexConfigPath()
    {
        String flexConfigPath;

        if ( servletContext != null )
        {
            flexConfigPath = servletContext.getRealPath( "" );
        }
        else
        {
            flexConfigPath = ".";
        }

        if ( flexConfigPath == null )
        {
            //
            // The real path is unavailable (e.g. unpacked war is missing), so
            // derive the application root from the location of welmeto-config.xml
            //

            URL resource = ClassLoaders.getContextClassLoader().getResource( "welmeto-config.xml" );
            if ( resource != null )
            {
                String filePath = resource.getPath();
                try
                {
                    // If UTF-8 decoding fails the still-encoded path is used as is; decoding turns
                    // escapes such as %20 back into spaces so the path matches the file system.
                    filePath = URLDecoder.decode( filePath, "UTF-8" );
                }
                catch( UnsupportedEncodingException ignore )
                {
                }

                // For example, "/srv/app/WEB-INF/classes/welmeto-config.xml" becomes "/srv/app".
                // This depends on the resource path containing "/WEB-INF".
                int webInfIndex = filePath.indexOf( "/WEB-INF" );
                // indexOf finds the first "/WEB-INF" in the path; when there is none
                // flexConfigPath stays null.
                if ( webInfIndex >= 0 )
                {
                    flexConfigPath = filePath.substring( 0, webInfIndex );
                }
            }
        }

        // When every source failed the root is empty, so the result becomes the absolute path
        // "/WEB-INF/flex".
        if ( flexConfigPath == null )
        {
            flexConfigPath = "";
        }

        return flexConfigPath + "/WEB-INF/flex";
    }

    /**
     * Builds the instance on first use, logging a construction failure instead of throwing it, and
     * then runs the hot-deploy check on every call, so any lookup can reload a changed
     * configuration file.
     */
    public static ORBServerConfig getORBConfig( ServletContext servletContext )
    {
        if( singleton == null )
        {
            try
            {
                new ORBServerConfig( servletContext );
            }
            catch( Exception exception )
            {
                if( Log.isLogging( ILoggingConstants.ERROR ) )
                {
                    Log.log( ILoggingConstants.ERROR, "Error initializing WelmeTo configuration", exception );
                }
            }
        }

        // The constructor assigns ORBConfig.singleton itself, so the instance is read back from
        // there rather than from the new expression.
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;
        singleton.checkConfigModifications();

        return singleton;
    }

    public static ORBServerConfig getORBConfig()
    {
        // Passes a null context, so a first build through this overload leaves servletContext null
        // and Flex paths fall back to the working directory.
        return getORBConfig( null );
    }

    public ORBSecurity getSecurity()
    {
        return security;
    }

    public Handlers getHandlers()
    {
        return handlers;
    }

    public ProtocolRegistry getProtocolRegistry()
    {
        return protocolRegistry;
    }

    public Activators getActivators()
    {
        return activators;
    }

    /**
     * Writes the shared configDoc through the start-up mode; in a default setup no watcher exists,
     * so only the write happens.
     */
    @Override
    public void saveConfig() throws IOException
    {
        startUpMode.saveConfigXML( configDoc );

        // the watcher exists only when hot deploy is enabled
        if( !defaultSetup && welmetoConfigWatcher != null )
        {
            welmetoConfigWatcher.update();
        }
    }

    /**
     * Parses the bytes returned by startUpMode.loadConfigXML() into a DOM document. IOExceptions
     * from loading, including the FileNotFoundException that init() tolerates, pass straight
     * through; parser setup and XML syntax failures are logged at error level and rethrown as
     * IOExceptions with a fixed message, which init() does not catch.
     */
    public Document loadConfigDoc() throws IOException
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;

        // do not resolve external entities; ignore parsers lacking these features
        try
        {
            dbFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch( ParserConfigurationException ignore )
        {
        }

        try
        {
            dBuilder = dbFactory.newDocumentBuilder();

            return dBuilder.parse( new ByteArrayInputStream( startUpMode.loadConfigXML() ) );
        }
        catch( ParserConfigurationException exception )
        {
            String message = "unable to configure parser";
            Log.startLogging( ILoggingConstants.ERROR );
            Log.log( ILoggingConstants.ERROR, message, exception );
            throw new IOException( message );

        }
        catch( SAXException exception )
        {
            String message = "unable to parse welmeto configuration file";
            Log.startLogging( ILoggingConstants.ERROR );
            Log.log( ILoggingConstants.ERROR, message, exception );
            throw new IOException( message );
        }
    }

    /**
     * Called on every getORBConfig lookup. The first condition creates the watcher lazily so the
     * second can query it; both require a loaded document and hot deploy being on in the current
     * general settings.
     */
    private void checkConfigModifications()
    {
        if( !defaultSetup && getGeneralSettingsConfig().isHotDeploy() && welmetoConfigWatcher == null )
            welmetoConfigWatcher = startUpMode.getWatcher();

        if( !defaultSetup && getGeneralSettingsConfig().isHotDeploy() && welmetoConfigWatcher.isModified() )
        {
            try
            {
                // If init() throws, the failure is logged, the dynamic service is not rebuilt, and
                // the instance keeps whatever fields init() had already replaced before the
                // failure.
                init();
                // init() does not rebuild the dynamic destinations; they come back as at start
                configureFlexDynamicService();
            }
            catch( Exception exception )
            {
                if( Log.isLogging( ILoggingConstants.ERROR ) )
                {
                    Log.log( ILoggingConstants.ERROR, "Error loading WelmeTo configuration", exception );
                }
            }
        }
    }

    public static ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Reads the field off the current singleton; it stays null until setServletConfig has run.
     */
    public static ServletConfig getServletConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.servletConfig;
    }

    /**
     * Servlet entry point: builds the configuration from the servlet's context when none exists,
     * logging any failure, then stores the servlet config on the instance and supplies the static
     * context if it was still null, for example after a build through getORBConfig().
     */
    public static void setServletConfig( ServletConfig servletConfig )
    {
        if( singleton == null )
        {
            try
            {
                config( servletConfig.getServletContext() );
            }
            catch( Exception exception )
            {
                if( Log.isLogging( ILoggingConstants.ERROR ) )
                {
                    Log.log( ILoggingConstants.ERROR, "Error initializing WelmeTo configuration", exception );
                }
            }
        }

        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;
        singleton.servletConfig = servletConfig;

        if( servletContext == null )
        {
            servletContext = servletConfig.getServletContext();
        }
    }

    /**
     * Always constructs a new instance, replacing any existing singleton; a failure surfaces as
     * the RuntimeException thrown by the constructor.
     */
    public static void config( ServletContext servletContext ) throws Exception
    {
        singleton = new ORBServerConfig( servletContext );
    }

    public Document getConfigDoc()
    {
        return configDoc;
    }

    /**
     * This and the following static section getters read the singleton at call time, so after a
     * reload they return the newly built sections.
     */
    public static AclConfig getAclConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.aclConfig;
    }

    public static SecurityConfig getSecurityConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.securityConfig;
    }

    public static ServiceBrowsersConfig getServiceBrowsersConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.serviceBrowsersConfig;
    }

    public static WebServicesConfig getWebServicesConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.webServicesConfig;
    }

    public static InspectorsConfig getInspectorsConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.inspectorsConfig;
    }

    public static InvokersConfig getInvokersConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.invokersConfig;
    }

    public static InvocationConfig getInvocationConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.invocationConfig;
    }

    public static FlexMessagingDescriptionsConfig getFlexMessagingDescriptionsConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.flexMessagingDescriptionsConfig;
    }

    public static NamedServicesConfig getNamedServicesConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.servicesConfig;
    }

    public static CustomSerializersConfig getCustomSerializersConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.customSerializersConfig;
    }

    public static ActivatorsConfig getActivatorsConfig()
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        return singleton.activatorsConfig;
    }

    /**
     * checkHotDeploy() runs on every lookup before the object is returned; a null field is
     * reported as ConfigException instead of being returned.
     */
    public static FlexRemotingServiceConfig getFlexRemotingServiceConfig() throws ConfigException
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        if( singleton.flexRemotingServiceConfig == null )
        {
            throw new ConfigException( "No such config FlexRemotingServiceConfig" );
        }

        singleton.flexRemotingServiceConfig.checkHotDeploy();
        return singleton.flexRemotingServiceConfig;
    }

    public static FlexMessagingServiceConfig getFlexMessagingServiceConfig() throws ConfigException
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        if( singleton.flexMessagingServiceConfig == null )
        {
            throw new ConfigException( "No such config FlexMessagingServiceConfig" );
        }

        singleton.flexMessagingServiceConfig.checkHotDeploy();
        return singleton.flexMessagingServiceConfig;

    }

    /**
     * Unlike the other two Flex services, this one stays null until the thread started by
     * configureFlexDynamicService has finished, so early callers get ConfigException.
     */
    public static FlexDynamicServiceConfig getFlexDynamicServiceConfig() throws ConfigException
    {
        ORBServerConfig singleton = (ORBServerConfig) ORBConfig.singleton;

        if( singleton.flexDynamicServiceConfig == null )
        {
            throw new ConfigException( "No such config FlexDynamicServiceConfig" );
        }

        singleton.flexDynamicServiceConfig.checkHotDeploy();
        return singleton.flexDynamicServiceConfig;

    }

    /**
     * Builds the dynamic Flex service off the calling thread, only when a servlet context is known
     * and StartUpMode.isGAE(3) is false. Each call starts a new thread; if configuring fails the
     * exception is logged and the field keeps its previous value, which may be null.
     */
    public void configureFlexDynamicService()
    {
        if( servletContext != null && !StartUpMode.isGAE( 3 ) )
        {
            class DynamicServiceConfigThread extends Thread
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The field is assigned only after configure() completes, so another
                        // thread never gets a config that is still being configured.
                        FlexDynamicServiceConfig dynamicServiceConfig = new FlexDynamicServiceConfig();
                        dynamicServiceConfig.configure( getFlexConfigPath() );
                        flexDynamicServiceConfig = dynamicServiceConfig;
                    }
                    catch( ConfigException e )
                    {
                        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
                        {
                            Log.log( ILoggingConstants.EXCEPTION, "Error during flex dynamic services configuring.", e );
                        }
                    }
                }
            }
            new DynamicServiceConfigThread().start();
        }
    }

    /**
     * Returns the same ObjectFactories object for the life of the instance, across reloads.
     */
    @Override
    public ObjectFactories getObjectFactories()
    {
        return objectFactories;
    }

    /**
     * These instance getters return the sections of the instance they are called on, as built by
     * its latest init() run.
     */
    public BusinessIntelligenceConfig getBusinessIntelligenceConfig()
    {
        return businessIntelligenceConfig;
    }

    public GeneralSettingsConfig getGeneralSettingsConfig()
    {
        return generalSettingsConfig;
    }

    public CodegenConfig getCodegenConfig()
    {
        return codegenConfig;
    }

    /**
     * Merges each properties/property element under the root into the inherited properties. One
     * value is stored as a string, several as a list, so values "x" and "y" give ["x", "y"]. When
     * properties.contains reports the name already, a single stored value is first wrapped in a
     * list, so an existing "v" plus a new "x" becomes ["v", "x"].
     */
    private void processProperties( Node root )
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList propertyNodes = null;

        try
        {
            // The path is relative to root, so only property elements inside a properties element
            // directly beneath it are read.
            propertyNodes = (NodeList) xpath.evaluate( "./properties/property", root, XPathConstants.NODESET );

            int length = propertyNodes.getLength();
            for( int i = 0; i < length; i++ )
            {
                Node property = propertyNodes.item( i );
                String name = xpath.evaluate( "./name", property );
                NodeList values = (NodeList) xpath.evaluate( "./value", property, XPathConstants.NODESET );

                // A property with no value element is skipped, leaving any earlier entry of that
                // name untouched.
                if( name == null || values.getLength() == 0 )
                {
                    continue;
                }

                if( properties.contains( name ) )
                {
                    Object valueObject = properties.get( name );

                    // Wrapping happens once; a list stored earlier is appended to in place.
                    if( !( valueObject instanceof ArrayList ) )
                    {
                        ArrayList<Object> list = new ArrayList<Object>();
                        list.add( valueObject );
                        valueObject = list;
                        properties.put( name, list );
                    }

                    for( int j = 0; j < values.getLength(); j++ )
                    {
                        Node valueNode = values.item( j );
                        ( (ArrayList) valueObject ).add( valueNode.getTextContent() );
                    }
                }
                else
                {
                    if( values.getLength() == 1 )
                    {
                        Node valueNode = values.item( 0 );
                        properties.put( name, valueNode.getTextContent() );
                    }
                    else
                    {
                        ArrayList list = new ArrayList();

                        for( int j = 0; j < values.getLength(); j++ )
                        {
                            Node valueNode = values.item( j );
                            list.add( valueNode.getTextContent() );
                        }

                        properties.put( name, list );
                    }
                }
            }
        }
        catch( XPathExpressionException e )
        {
            // An XPath failure ends the loop, so properties merged before it stay and the
            // remaining ones are skipped.
            if( Log.isLogging( ILoggingConstants.ERROR ) )
            {
                Log.log( ILoggingConstants.ERROR, "Processing properties failed.", e );
            }
        }
    }

    /**
     * Returns the handler built by the latest init() run; a reference held from before a reload
     * keeps the replaced object.
     */
    public DeploymentHandler getDeploymentHandler()
    {
        return deploymentHandler;
    }

    public WebSocketServerConfig getWebSocketServerConfig()
    {
        return webSocketConfig;
    }

    public ClusterConfig getClusterConfig()
    {
        return cluster;
    }
}
