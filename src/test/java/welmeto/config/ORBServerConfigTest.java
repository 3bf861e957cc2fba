/*
 * Loads welmeto-config.xml through ORBServerConfig.config and checks the static registries it
 * fills: handlers, activators, argument factories, service mappings, security, general settings
 * and cluster settings. Each test either uses the shipped file under the working directory or
 * writes its own file under a temporary root and points Paths at it; the path must be set before
 * config is called, because config reads the file found from that path. All this state is static,
 * so the @After method resets caller credentials, the path and the loaded configuration before the
 * next test.
 */
package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.activation.Activators;
import welmeto.activation.RequestActivator;
import welmeto.activation.SessionActivator;
import welmeto.handler.Handlers;
import welmeto.handler.JavaObjectHandler;
import welmeto.handler.webservices.AxisWebServiceHandler;
import welmeto.management.configuration.logging.LoggingPolicyArgFactory;
import welmeto.registry.ServiceRegistry;
import welmeto.security.Credentials;
import welmeto.security.LocalAclAuthenticationHandler;
import welmeto.security.ORBSecurity;
import welmeto.security.RestrictionFactory;
import welmeto.util.AmazonUtil;
import welmeto.util.ObjectFactories;
import welmeto.util.Paths;
import welmeto.util.ThreadContext;

/**
 * The file welmeto-config.xml loads into the live objects the server works with.
 */
public class ORBServerConfigTest
{
  /**
   * Gives each test a fresh folder that plays the web application root; files written under it are
   * read by config only once Paths.setWelmeToPath points there.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void notOnAmazon()
  {
    // Runs once before any test and sets the metadata URL property to a loopback address, so every
    // configuration load in this class reads that URL instead of the default.
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
  }

  @After
  public void restore() throws Exception
  {
    // Clears the credentials that sectionsLoadIntoLiveObjects puts on the thread through
    // ThreadContext; left in place, they would grant access in a later test.
    ThreadContext.setCallerCredentials( null );
    Paths.setWelmeToPath( System.getProperty( "user.dir" ) );
    // Loading again from the working directory puts the shipped configuration back into the static
    // registries, replacing whatever the last test loaded.
    ORBServerConfig.config( null );
  }

  @Test
  public void shippedConfigurationStartsADefaultServer() throws Exception
  {
    // The path is the working directory here, so config reads the shipped file.
    ORBServerConfig.config( null );
    ORBServerConfig config = ORBServerConfig.getORBConfig();

    // The shipped file declares two invocation handlers, and their order matters: the Axis web
    // service handler comes first, then the Java object handler.
    assertEquals( 2, Handlers.getInvocationHandlers().length );
    assertTrue( Handlers.getInvocationHandlers()[ 0 ] instanceof AxisWebServiceHandler );
    assertTrue( Handlers.getInvocationHandlers()[ 1 ] instanceof JavaObjectHandler );
    assertTrue( Handlers.getInspectionHandler( JavaObjectHandler.class.getName() ) != null );
    assertTrue( Activators.getDefaultActivator() instanceof RequestActivator );
    assertTrue( Activators.get( "session" ) instanceof SessionActivator );
    assertTrue( ObjectFactories.getArgumentObjectFactory( "welmeto.security.IRestriction" ) instanceof RestrictionFactory );
    assertTrue( ObjectFactories.getArgumentObjectFactory( "welmeto.util.log.policies.ILoggingPolicy" ) instanceof LoggingPolicyArgFactory );
    assertFalse( ClusterConfig.isClusterEnabled() );
    assertTrue( config.getSecurity().getAuthenticationHandler() instanceof LocalAclAuthenticationHandler );
    // The shipped security settings put no constraint on this method, so it can be reached with no
    // caller credentials.
    assertTrue( config.getSecurity().canAccess( "pkg.Service#method" ) );
    assertEquals( "gzip", config.getGeneralSettingsConfig().getAlgorithm() );
  }

  @Test
  public void sectionsLoadIntoLiveObjects() throws Exception
  {
    File root = folder.getRoot();
    write( new File( root, "WEB-INF/classes/welmeto-config.xml" ),
      "<welmeto-config>" +
      "<classMappings><classMapping><clientClass>client.Point</clientClass><serverClass>pkg.Point</serverClass></classMapping></classMappings>" +
      "<serialization><serializePrivateFields>yes</serializePrivateFields></serialization>" +
      "<services><service><name>Calc</name><serviceId>pkg.Calculator</serviceId><activation>session</activation></service></services>" +
      "<security><deploymentMode>closed</deploymentMode>" +
      "<authenticationHandler>welmeto.security.LocalAclAuthenticationHandler</authenticationHandler>" +
      "<authorizationHandler>welmeto.security.ConstraintAuthorizationHandler</authorizationHandler>" +
      "<access-constraints><access-constraint action=\"grant\"><name>admins</name><role>admin</role></access-constraint></access-constraints>" +
      "<secure-resources><secure-resource><resource>Calc</resource><constraint-name>admins</constraint-name></secure-resource></secure-resources>" +
      "</security>" +
      "<generalSettings><hotDeploy>yes</hotDeploy><algorithm>gzip</algorithm><threshold>512</threshold></generalSettings>" +
      "<cluster enabled=\"yes\" name=\"test\" port=\"9090\"><nodeAddress>10.1.0.1</nodeAddress></cluster>" +
      "</welmeto-config>" );
    write( new File( root, "WEB-INF/acl.xml" ), "<acl><user><name>ann</name><password>pw</password><role>admin</role></user></acl>" );
    // The path is set only after both files are written, so config reads them; acl.xml sits in
    // WEB-INF, beside classes.
    Paths.setWelmeToPath( root.getPath() );

    ORBServerConfig.config( null );
    ORBSecurity security = ORBServerConfig.getORBConfig().getSecurity();

    assertEquals( "pkg.Point", ClassMappingConfig.getServerClass( "client.Point" ) );
    assertTrue( SerializationConfigHandler.serializePrivateFields() );
    assertEquals( "pkg.Calculator", ServiceRegistry.getMapping( "Calc" ) );
    assertEquals( "session", ServiceRegistry.getContext( "pkg.Calculator" ).get( "activation" ) );
    assertEquals( ORBSecurity.CLOSEDSYSTEM_MODE, security.getDeploymentMode() );
    assertTrue( security.checkCredentials( "ann", "pw" ) );
    // Calc is bound to the "admins" constraint, which grants the admin role; with no caller
    // credentials on the thread, that grant doesn't apply and access is refused.
    assertFalse( security.canAccess( "Calc#add" ) );
    ThreadContext.setCallerCredentials( new Credentials( "ann", "pw" ) );
    // ann has the admin role in acl.xml, so the same call passes once her credentials are on the
    // thread.
    assertTrue( security.canAccess( "Calc#add" ) );
    assertTrue( ORBServerConfig.getORBConfig().getGeneralSettingsConfig().isHotDeploy() );
    assertEquals( 512, ORBServerConfig.getORBConfig().getGeneralSettingsConfig().getThreshold() );
    assertTrue( ClusterConfig.isClusterEnabled() );
    assertEquals( 9090, ClusterConfig.getPort() );
    // The single nodeAddress element becomes the only potential node.
    assertEquals( Arrays.asList( "10.1.0.1" ), ClusterConfig.getPotentialNodes() );
  }

  @Test
  public void configurationThatCantBeReadIsReadAgainOnTheNextCall() throws Exception
  {
    File config = new File( folder.getRoot(), "WEB-INF/classes/welmeto-config.xml" );
    String shipped = new String( Files.readAllBytes( new File( "src/main/resources/welmeto-config.xml" ).toPath() ), "UTF-8" );
    // Writes the shipped text cut just before the closing generalSettings tag, so the XML is not
    // well formed and config throws.
    write( config, shipped.substring( 0, shipped.indexOf( "</generalSettings>" ) ) );
    Paths.setWelmeToPath( folder.getRoot().getPath() );

    try
    {
      ORBServerConfig.config( null );
      fail( "the configuration was read" );
    }
    catch( RuntimeException expected )
    {
    }

    // The file is made whole again, and getORBConfig is expected to read it now instead of keeping
    // the result of the failed load.
    write( config, shipped );
    assertEquals( "gzip", ORBServerConfig.getORBConfig().getGeneralSettingsConfig().getAlgorithm() );
  }

  private static void write( File file, String content ) throws Exception
  {
    file.getParentFile().mkdirs();
    // mkdirs first creates any missing folders, such as WEB-INF/classes; the content is written as
    // UTF-8.
    Files.write( file.toPath(), content.getBytes( "UTF-8" ) );
  }
}
