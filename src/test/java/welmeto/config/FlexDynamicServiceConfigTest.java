package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import welmeto.TestService;
import welmeto.TestWebApp;
import welmeto.registry.ServiceRegistry;
import welmeto.v3types.AcknowledgeMessage;
import welmeto.v3types.RemotingMessage;

/**
 * With inspectAllClasses on, the services deployed in WEB-INF/classes become remoting
 * destinations of WEB-INF/flex/dynamic-remoting-config.xml, which services-config.xml includes.
 */
public class FlexDynamicServiceConfigTest
{
  /**
   * The scan runs in a thread of its own, started by the servlet and by a reload.
   */
  private static void awaitDynamicDestination() throws InterruptedException
  {
    // Waits at most 100 × 100 ms = 10 s and returns silently on timeout, leaving the asserts that
    // follow to fail.
    for( int i = 0; i < 100 && !TestService.class.getName().equals( ServiceRegistry.getMapping( "TestServiceService" ) ); i++ )
      Thread.sleep( 100 );
  }

  @Test
  public void deployedServiceAnswersThroughItsDynamicDestination() throws Exception
  {
    // the web application's own classes are scanned, those of package welmeto too
    TestWebApp app = new TestWebApp( "<inspectAllClasses>false</inspectAllClasses>", "<inspectAllClasses>true</inspectAllClasses>",
                                     "<value>welmeto.</value>", "<value>welmeto.none.</value>",
                                     "<value>welmeto</value>", "<value>welmeto.none</value>" );
    // The test's compiled class is copied into WEB-INF/classes so that it counts as a service the
    // application deploys.
    File classFile = new File( app.folder, "WEB-INF/classes/welmeto/TestService.class" );
    classFile.getParentFile().mkdirs();

    try( InputStream in = TestService.class.getResourceAsStream( "TestService.class" ) )
    {
      Files.copy( in, classFile.toPath() );
    }

    // Started only once the class file is in place, so the first scan finds it.
    app.start();

    try
    {
      awaitDynamicDestination();
      assertTrue( app.read( "WEB-INF/flex/dynamic-remoting-config.xml" ).contains( "<source>welmeto.TestService</source>" ) );
      assertTrue( app.read( "WEB-INF/flex/services-config.xml" ).contains( "file-path=\"dynamic-remoting-config.xml\"" ) );

      // repeat("xy", 2) answers "xyxy".
      RemotingMessage message = TestWebApp.remoting( "TestServiceService", "repeat", "xy", 2 );
      assertEquals( "xyxy", ( (AcknowledgeMessage) app.send( message ).result ).body.defaultAdapt() );

      // a hot deploy of welmeto-config.xml keeps the dynamic destinations
      app.call( "welmeto.management.ConfigurationService", "enableHotDeployment", true );
      File config = new File( app.folder, "WEB-INF/classes/welmeto-config.xml" );
      // The file is marked 2 s later than it was, so it counts as changed though its content is
      // the same.
      config.setLastModified( config.lastModified() + 2000 );
      // Any request makes the server look at the file again.
      app.call( "welmeto.management.ConfigurationService", "getGeneralSettings" );

      // The reload starts the scan again, and the destination must come back from it.
      awaitDynamicDestination();
      assertEquals( "xyxy", ( (AcknowledgeMessage) app.send( message ).result ).body.defaultAdapt() );
    }
    finally
    {
      app.stop();
    }
  }
}
