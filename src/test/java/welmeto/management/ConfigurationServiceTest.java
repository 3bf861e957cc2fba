/*
 * Drives the console's configuration service over remoting against one ConsoleServer shared by all
 * tests. Each test calls add, update and delete methods, then checks both the saved XML and the
 * live server objects: handlers, mappings, activators, serialization and logging settings,
 * codegen, cluster, WebSocket listeners and remoting destinations. Saved files are compared with
 * whitespace between tags removed. Nested classes supply the factory, writer and monitor types
 * that the configuration names, and the factory records each object it makes. Because the server
 * is shared, each test undoes what it adds where later checks depend on it.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import acme.billing.Invoice;
import welmeto.TestService;
import welmeto.TestWebApp;
import welmeto.activation.Activators;
import welmeto.activation.ApplicationActivator;
import welmeto.activation.RequestActivator;
import welmeto.config.AbstractMappingsConfig;
import welmeto.config.ClassMappingConfig;
import welmeto.config.ClusterConfig;
import welmeto.config.CustomSerializersConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.handler.Handlers;
import welmeto.handler.JavaObjectHandler;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.configuration.abstractclassmapping.AbstractClassMappingItem;
import welmeto.management.configuration.classmapping.ClassMappingItem;
import welmeto.management.configuration.codegeneration.CodeGenerationSettings;
import welmeto.management.configuration.customserializers.CustomSerializer;
import welmeto.management.configuration.destinations.ServiceDestination;
import welmeto.management.configuration.invocation.ObserverDescription;
import welmeto.management.configuration.logging.LoggingCategory;
import welmeto.management.configuration.serviceactivators.ActivatorDescription;
import welmeto.management.configuration.servicealiasing.ServiceAlias;
import welmeto.management.configuration.servicebrowsers.ServiceBrowserDefinition;
import welmeto.management.configuration.servicefactories.ServiceFactory;
import welmeto.management.configuration.websockets.WebSocketServer;
import welmeto.util.IInvocationMonitor;
import welmeto.util.IServiceObjectFactory;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.writer.IProtocolFormatter;
import welmeto.writer.ITypeWriter;

/**
 * The console's server configuration editors, called over remoting: each change is saved to the
 * configuration files and applied to the running server.
 */
public class ConfigurationServiceTest
{
  /**
   * Target name for every remoting call to the configuration service.
   */
  private static final String SERVICE = ConfigurationService.class.getName();

  /**
   * Makes the TestService objects, noting the factory that made each.
   */
  public static class TextsFactory implements IServiceObjectFactory
  {
    /**
     * Static, so it gathers the factory names across calls. The mappings test expects exactly the
     * entries it caused.
     */
    static List<String> made = new ArrayList<String>();

    public Object createObject()
    {
      // getSimpleName is taken from the runtime class, so OtherTextsFactory, which inherits this
      // method, records its own name.
      made.add( getClass().getSimpleName() );
      return new TestService();
    }
  }

  public static class OtherTextsFactory extends TextsFactory
  {
  }

  /**
   * Writes nothing; only its class matters, as the writer the configuration looks up for Invoice.
   */
  public static class InvoiceWriter implements ITypeWriter
  {
    public void write( Object object, IProtocolFormatter formatter )
    {
    }
  }

  /**
   * Passes the result through unchanged; the test checks only where the observer is registered.
   */
  public static class InvoiceMonitor implements IInvocationMonitor
  {
    public void HandlePreInvoke( Method method, Object object, Object[] arguments )
    {
    }

    public Object HandlePostInvoke( Method method, Object object, Object[] arguments, Object result, boolean isException )
    {
      return result;
    }
  }

  /**
   * One server for every test in the class, so configuration changes persist between tests.
   */
  @ClassRule
  public static ConsoleServer console = new ConsoleServer();

  private static Object call( String method, Object... args ) throws Exception
  {
    return console.result( SERVICE, method, args );
  }

  /**
   * Removes whitespace between tags, so that "<a>\n  <b>" becomes "<a><b>" and the checks do not
   * depend on the file's indentation.
   */
  private static String saved( String file ) throws Exception
  {
    return console.read( file ).replaceAll( ">\\s+<", "><" );
  }

  private static String saved() throws Exception
  {
    return saved( "WEB-INF/classes/welmeto-config.xml" );
  }

  /**
   * A call of TestService under another name: its result, or null when it is refused.
   */
  private static Object repeat( String service ) throws Exception
  {
    // TestService.repeat("ab", 2) gives "abab". A different result shows the name did not reach
    // TestService.
    return console.call( service, "repeat", "ab", 2 ).result;
  }

  /**
   * A remoting message to a destination: the result, or null when it is refused.
   */
  private static Object repeatAt( String destination ) throws Exception
  {
    // Sends a message to a destination rather than a plain service call. A refused destination
    // gives no AcknowledgeMessage, so the helper returns null.
    AcknowledgeMessage answer = (AcknowledgeMessage) console.send( TestWebApp.remoting( destination, "repeat", "ab", 2 ) ).result;
    return answer == null ? null : answer.body.defaultAdapt();
  }

  /**
   * A refused connection means nothing listens. Other I/O errors propagate, and a successful
   * socket is closed at once by try-with-resources.
   */
  private static boolean listens( int port ) throws Exception
  {
    try( Socket socket = new Socket( "127.0.0.1", port ) )
    {
      return true;
    }
    catch( ConnectException e )
    {
      return false;
    }
  }

  @Test
  public void mappingsAliasesAndFactoriesAreSavedAndApplied() throws Exception
  {
    String invoice = Invoice.class.getName();
    // Update replaces the client name. The saved file must hold acme.Bill, and the live mapping
    // must forget acme.Invoice.
    call( "addClassMapping", new ClassMappingItem( "acme.Invoice", invoice ) );
    call( "updateClassMapping", new ClassMappingItem( "acme.Invoice", invoice ), new ClassMappingItem( "acme.Bill", invoice ) );
    assertTrue( saved().contains( "<classMapping><clientClass>acme.Bill</clientClass><serverClass>" + invoice + "</serverClass></classMapping>" ) );
    assertEquals( invoice, ClassMappingConfig.getServerClass( "acme.Bill" ) );
    assertNull( ClassMappingConfig.getServerClass( "acme.Invoice" ) );
    call( "deleteClassMapping", new ClassMappingItem( "acme.Bill", invoice ) );
    // After the delete, the list must be empty, so the test expects no other class mappings
    // configured.
    assertEquals( Collections.emptyList(), Arrays.asList( (Object[]) call( "getClassMappings" ) ) );
    assertNull( ClassMappingConfig.getServerClass( "acme.Bill" ) );

    call( "addAbstractClassMapping", new AbstractClassMappingItem( "java.util.AbstractList", "java.util.LinkedList" ) );
    assertTrue( saved().contains( "<className>java.util.AbstractList</className><mappedClassName>java.util.LinkedList</mappedClassName>" ) );
    assertEquals( "java.util.LinkedList", AbstractMappingsConfig.getMappedClass( "java.util.AbstractList" ) );
    call( "deleteAbstractClassMapping", new AbstractClassMappingItem( "java.util.AbstractList", "java.util.LinkedList" ) );
    assertNull( AbstractMappingsConfig.getMappedClass( "java.util.AbstractList" ) );

    call( "addCustomSerializer", new CustomSerializer( invoice, InvoiceWriter.class.getName() ) );
    assertTrue( saved().contains( "<writerClassName>" + InvoiceWriter.class.getName() + "</writerClassName>" ) );
    assertTrue( CustomSerializersConfig.getWriter( Invoice.class ) instanceof InvoiceWriter );
    call( "deleteCustomSerializer", new CustomSerializer( invoice, InvoiceWriter.class.getName() ) );
    assertNull( CustomSerializersConfig.getWriter( Invoice.class ) );

    call( "addServiceAlias", new ServiceAlias( TestService.class.getName(), "texts" ) );
    assertEquals( "abab", repeat( "texts" ) );
    call( "updateServiceAlias", new ServiceAlias( TestService.class.getName(), "texts" ), new ServiceAlias( TestService.class.getName(), "words" ) );
    assertTrue( saved().contains( "<service><name>words</name><serviceId>welmeto.TestService</serviceId></service>" ) );
    assertEquals( "abab", repeat( "words" ) );
    // After the rename the old alias must no longer reach TestService. assertFalse allows either a
    // fault or another result there.
    assertFalse( "abab".equals( repeat( "texts" ) ) );
    call( "deleteServiceAlias", new ServiceAlias( TestService.class.getName(), "words" ) );
    assertFalse( "abab".equals( repeat( "words" ) ) );

    ServiceFactory factory = new ServiceFactory( TestService.class.getName(), TextsFactory.class.getName() );
    call( "addServiceFactory", factory );
    // Three calls: through TextsFactory, then OtherTextsFactory, then, after the delete, without a
    // factory. Only the first two add to made.
    repeat( TestService.class.getName() );
    call( "updateServiceFactory", factory, new ServiceFactory( TestService.class.getName(), OtherTextsFactory.class.getName() ) );
    assertTrue( saved().contains( "<serviceFactoryClassName>" + OtherTextsFactory.class.getName() + "</serviceFactoryClassName>" ) );
    repeat( TestService.class.getName() );
    call( "deleteServiceFactory", new ServiceFactory( TestService.class.getName(), OtherTextsFactory.class.getName() ) );
    repeat( TestService.class.getName() );
    assertEquals( Arrays.asList( "TextsFactory", "OtherTextsFactory" ), TextsFactory.made );
  }

  @Test
  public void invocationSettingsAreSavedAndApplied() throws Exception
  {
    String axis = "welmeto.handler.webservices.AxisWebServiceHandler";
    // Moves the Java object handler to position 0. The invoker list must then be Java handler
    // first and Axis handler second.
    call( "updateInvokersSequence", JavaObjectHandler.class.getName(), 0 );
    assertEquals( Arrays.asList( JavaObjectHandler.class.getName(), axis ), Arrays.asList( (Object[]) call( "getServiceInvokers" ) ) );
    assertTrue( saved().contains( "<serviceInvokers><serviceInvoker>welmeto.handler.JavaObjectHandler</serviceInvoker><serviceInvoker>" + axis ) );
    call( "deleteServiceInvoker", axis );
    assertEquals( 1, Handlers.getInvocationHandlers().length );
    // Adding puts the Axis handler back at the end, index 1 of the live handler array, and at the
    // end of the saved list.
    call( "addServiceInvoker", axis );
    assertEquals( axis, Handlers.getInvocationHandlers()[ 1 ].getClass().getName() );
    assertTrue( saved().contains( "<serviceInvoker>" + axis + "</serviceInvoker></serviceInvokers>" ) );

    String monitor = InvoiceMonitor.class.getName();
    call( "addInvocationObserver", new ObserverDescription( monitor, TestService.class.getName() ) );
    // Moving the observer from a class name to the "welmeto.*" pattern must return TRUE. It must
    // also take the observer off the class observers and register it among the package observers.
    assertEquals( Boolean.TRUE, call( "updateInvocationObserver", new ObserverDescription( monitor, TestService.class.getName() ), new ObserverDescription( monitor, "welmeto.*" ) ) );
    assertTrue( saved().contains( "<observer appliesTo=\"welmeto.*\" class=\"" + monitor + "\"/>" ) );
    assertEquals( InvoiceMonitor.class, ORBServerConfig.getInvocationConfig().getPackageObservers().get( "welmeto.*" ) );
    assertTrue( ORBServerConfig.getInvocationConfig().getClassObservers().isEmpty() );
    call( "deleteInvocationObserver", new ObserverDescription( monitor, "welmeto.*" ) );
    assertTrue( ORBServerConfig.getInvocationConfig().getPackageObservers().isEmpty() );

    call( "addServiceActivator", new ActivatorDescription( "billing", ApplicationActivator.class.getName() ) );
    assertTrue( Activators.getActivators().get( "billing" ) instanceof ApplicationActivator );
    call( "updateServiceActivator", new ActivatorDescription( "billing", ApplicationActivator.class.getName() ), new ActivatorDescription( "billing", RequestActivator.class.getName() ) );
    assertTrue( saved().contains( "<activationModeName>billing</activationModeName><className>" + RequestActivator.class.getName() + "</className>" ) );
    assertTrue( Activators.getActivators().get( "billing" ) instanceof RequestActivator );
    call( "deleteServiceActivator", new ActivatorDescription( "billing", RequestActivator.class.getName() ) );
    assertNull( Activators.getActivators().get( "billing" ) );
    assertFalse( saved().contains( "<activationModeName>billing" ) );

    // As the assertions expect, enabling collections as ArrayCollections saves
    // legacyCollectionSerialization as yes, and the live serializeCollectionsAsArrays then reads
    // false.
    call( "enablePrivatFieldSerialization", true );
    call( "enableCollectionsAsArrayCollections", true );
    call( "setPrefix", "kw_" );
    call( "addKeyword", "delete" );
    // After renaming, "remove" gets the "kw_" prefix. Once "remove" is deleted, "delete" is no
    // longer a keyword either and comes back unprefixed.
    call( "updateKeyword", "delete", "remove" );
    assertTrue( saved(), saved().contains( "<serializePrivateFields>yes</serializePrivateFields><legacyCollectionSerialization>yes</legacyCollectionSerialization>"
                                           + "<keywordSubstitution><prefixKeywordsWith>kw_</prefixKeywordsWith><reservedKeywords><keyword>remove</keyword>" ) );
    assertTrue( ORBConfig.getORBConfig().getSerializationConfig().serializePrivateFields() );
    assertFalse( ORBConfig.getORBConfig().getSerializationConfig().serializeCollectionsAsArrays() );
    assertEquals( "kw_remove", ORBConfig.getORBConfig().getSerializationConfig().getWithPrefix( "remove" ) );
    call( "deleteKeyword", "remove" );
    assertEquals( "delete", ORBConfig.getORBConfig().getSerializationConfig().getWithPrefix( "delete" ) );

    // Checks that both the saved flag and the live logging state follow the category, on and then
    // off.
    call( "updateLoggingCategory", new LoggingCategory( ILoggingConstants.DEBUG, true ) );
    assertTrue( saved().contains( "<log enable=\"yes\">DEBUG</log>" ) );
    assertTrue( Log.isLogging( ILoggingConstants.DEBUG ) );
    call( "updateLoggingCategory", new LoggingCategory( ILoggingConstants.DEBUG, false ) );
    assertFalse( Log.isLogging( ILoggingConstants.DEBUG ) );
  }

  @Test
  public void codeGenerationBrowsersClusterAndWebSocketsAreSavedAndApplied() throws Exception
  {
    call( "addNetToASType", "java.util.UUID", "String" );
    // The type key stays java.util.UUID; only the ActionScript type changes, from String to
    // Object.
    call( "updateNetToASType", "java.util.UUID", "java.util.UUID", "Object" );
    assertTrue( saved().contains( "<type as=\"Object\" java=\"java.util.UUID\"/></java-to-as>" ) );
    assertEquals( "Object", ORBServerConfig.getORBConfig().getCodegenConfig().getAsTypeMapping( java.util.UUID.class ) );
    call( "deleteNetToASType", "java.util.UUID" );
    assertNull( ORBServerConfig.getORBConfig().getCodegenConfig().getAsTypeMapping( java.util.UUID.class ) );

    CodegenFormat java = new CodegenFormat();
    java.setName( "Java" );
    java.setXslt( "java/codegen.xslt" );
    java.setAssociatedFileName( "/weborbassets/codegen/java/README.txt" );
    // The returned format carries the id the server assigns. The expected 2 assumes one format is
    // already configured, and the same id is used for the delete.
    java = (CodegenFormat) call( "addCodegenFormat", java );
    assertEquals( 2, java.getId() );
    assertTrue( saved().contains( "<codegenformat associatedFileName=\"/weborbassets/codegen/java/README.txt\" id=\"2\" keepFile=\"false\" name=\"Java\" xslt=\"java/codegen.xslt\"/>" ) );
    assertEquals( "Java", ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormat( 2 ).getName() );
    call( "deleteCodegenFormat", java );
    assertNull( ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormat( 2 ) );

    call( "enableDynamicDestinations", true );
    call( "enableWelmeToAuthentication", true );
    CodeGenerationSettings settings = (CodeGenerationSettings) call( "getCodeGenerationSettings" );
    assertTrue( settings.CreateDynamicDestinations && settings.EnableWelmeToAuthentication );
    assertTrue( saved().contains( "<flashBuilder><inspectAllClasses>true</inspectAllClasses><enableWelmeToAuthentication>true</enableWelmeToAuthentication></flashBuilder>" ) );
    // Enabling dynamic destinations must write dynamic-remoting-config.xml into the console's
    // folder.
    assertTrue( new File( console.folder, "WEB-INF/flex/dynamic-remoting-config.xml" ).isFile() );
    // This editor is expected to fail with the fault text "Not implemented".
    assertEquals( "Silverlight type mappings are edited in the configuration file only", "Not implemented", failure( "addNetToSLType", "java.util.UUID", "Guid" ) );

    // The test expects the first browser to be the EJB browser; once it is removed, the management
    // service lists no services. Adding it back appends it after Java Objects.
    ServiceBrowserDefinition ejb = (ServiceBrowserDefinition) ( (Object[]) call( "getServiceBrowsers" ) )[ 0 ];
    call( "deleteServiceBrowser", ejb );
    assertEquals( 0, ( (Object[]) console.result( ManagementService.class.getName(), "getServices" ) ).length );
    call( "addServiceBrowser", ejb );
    assertEquals( Arrays.asList( "Java Objects", "Enterprise Java Beans" ), Arrays.asList( (Object[]) call( "getServiceBrowserNames" ) ) );
    assertTrue( saved().contains( "JavaBrowser</className></serviceBrowser><serviceBrowser><className>welmeto.management.servicebrowser.browsers.EJBBrowser</className>" ) );
    call( "excludeAssembly", "billing.jar", true );
    assertTrue( saved().contains( "<value>billing.jar</value></property>" ) );

    call( "setClusterName", "billing" );
    // The port is passed as a string. Saving writes the cluster as disabled, with the renamed node
    // as its only node address.
    call( "setClusterPort", "8090" );
    call( "addClusteringNode", "localhost:8091" );
    call( "updateClusterNode", "localhost:8091", "localhost:8092" );
    assertTrue( saved().contains( "<cluster enabled=\"no\" name=\"billing\" port=\"8090\"><nodeAddress>localhost:8092</nodeAddress>" ) );
    assertEquals( "billing", call( "getClusterName" ) );
    assertEquals( Arrays.asList( "localhost:8092" ), ClusterConfig.getNodeDefinitions() );
    call( "deleteClusterNode", "localhost:8092" );
    assertTrue( ClusterConfig.getNodeDefinitions().isEmpty() );

    // Two free ports, so the update can be seen moving the listener from the first port to the
    // second.
    int port = TestWebApp.freePort();
    int newPort = TestWebApp.freePort();
    call( "addWebSocketServer", new WebSocketServer( port ) );
    assertTrue( listens( port ) );
    call( "updateWebSocketServer", new WebSocketServer( port ), new WebSocketServer( newPort ) );
    assertTrue( saved().contains( "<server-port>" + newPort + "</server-port>" ) );
    assertTrue( listens( newPort ) );
    assertFalse( listens( port ) );
    // Deleting the server must stop its listener as well as remove it from the file.
    call( "deleteWebSocketServer", new WebSocketServer( newPort ) );
    assertFalse( listens( newPort ) );
  }

  private static String failure( String method, Object... args ) throws Exception
  {
    // Returns the fault text of a call that is expected to fail.
    return console.call( SERVICE, method, args ).failure();
  }

  @Test
  public void remotingDestinationsAreSavedAndApplied() throws Exception
  {
    // Checks the defaults of the shared server: GenericDestination first, "default channel" first,
    // and an "administrator" role.
    assertEquals( "GenericDestination", ( (ServiceDestination) ( (Object[]) call( "getServiceDestinations" ) )[ 0 ] ).DestinationId );
    assertEquals( "default channel", ( (Object[]) call( "getServiceChannels" ) )[ 0 ] );
    assertTrue( Arrays.asList( (Object[]) call( "getServiceRoles" ) ).contains( "administrator" ) );

    ServiceDestination texts = new ServiceDestination( "texts", TestService.class.getName() );
    texts.Roles.add( "administrator" );
    // The administrator role must be saved as the destination's security constraint.
    call( "addServiceDestination", texts );
    assertTrue( saved( "WEB-INF/flex/remoting-config.xml" ).contains( "<destination id=\"texts\"><properties><source>welmeto.TestService</source></properties>"
                                                                   + "<security><security-constraint><roles><role>administrator</role></roles>" ) );

    ServiceDestination words = new ServiceDestination( "words", TestService.class.getName() );
    // The replacement has no roles. The remoting message reaches words, while texts is refused and
    // repeatAt returns null.
    call( "updateServiceDestination", texts, words );
    assertEquals( "abab", repeatAt( "words" ) );
    assertNull( repeatAt( "texts" ) );
    call( "deleteServiceDestination", words );
    // Deleting must both refuse messages to words and remove it from remoting-config.xml.
    assertNull( repeatAt( "words" ) );
    assertFalse( saved( "WEB-INF/flex/remoting-config.xml" ).contains( "words" ) );
  }
}
