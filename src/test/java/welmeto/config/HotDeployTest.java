package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import welmeto.TestService;
import welmeto.TestWebApp;

/**
 * With hot deploy on, an edited welmeto-config.xml is loaded again on the next request.
 */
public class HotDeployTest
{
  /**
   * Matches either an empty or a self-closing services element.
   */
  private static final String NO_SERVICES = "<services\\s*/>|<services>\\s*</services>";
  private static final String ALIAS = "<services><service><name>Alias</name><serviceId>" + TestService.class.getName() + "</serviceId></service></services>";

  /**
   * Edits the configuration file as a person would (the pattern's first match replaced), later
   * than it was last written, once the reload that the previous call caused has finished: its
   * DynamicServiceConfigThread reads the configuration, and so reloads it again, when it runs.
   */
  private static void edit( File config, String text, String replacement ) throws Exception
  {
    // Waits for every scan thread alive now; one still running would reload the configuration
    // after this edit.
    for( Thread thread : Thread.getAllStackTraces().keySet() )
    {
      if( thread.getClass().getSimpleName().equals( "DynamicServiceConfigThread" ) )
      {
        thread.join();
      }
    }
    long time = config.lastModified();
    String xml = new String( Files.readAllBytes( config.toPath() ), "UTF-8" );
    // (?s) lets the pattern span lines. Without the match, replaceFirst would change nothing and
    // the test would go on with an unedited file.
    assertTrue( xml, xml.matches( "(?s).*(" + text + ").*" ) );
    Files.write( config.toPath(), xml.replaceFirst( text, replacement ).getBytes( "UTF-8" ) );
    // The mtime must move forward for the change to be seen, even within the same second.
    config.setLastModified( time + 2000 );
  }

  @Test
  public void editedConfigurationIsReloadedOnceHotDeployIsOn() throws Exception
  {
    TestWebApp app = new TestWebApp().start();
    File config = new File( app.folder, "WEB-INF/classes/welmeto-config.xml" );

    try
    {
      edit( config, NO_SERVICES, ALIAS );
      // Hot deploy is still off, so the edited file is ignored and the alias is unknown.
      assertNotNull( app.call( "Alias", "repeat", "ab", 2 ).fault );

      // switched on from the console: the console saves the configuration it holds
      assertEquals( true, app.call( "welmeto.management.ConfigurationService", "enableHotDeployment", true ).result );
      // Saving from the console overwrote the first edit, so the services element is empty again
      // and the same edit must be made once more.
      edit( config, NO_SERVICES, ALIAS );
      assertEquals( "abab", app.call( "Alias", "repeat", "ab", 2 ).result );

      // the reloaded file has hot deploy on by itself
      edit( config, "<name>Alias</name>", "<name>Other</name>" );
      // The old name must be gone once the reload replaces it.
      assertNotNull( app.call( "Alias", "repeat", "ab", 2 ).fault );
      assertEquals( "abab", app.call( "Other", "repeat", "ab", 2 ).result );
    }
    finally
    {
      app.stop();
    }
  }
}
