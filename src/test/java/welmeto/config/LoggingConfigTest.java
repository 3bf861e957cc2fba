/*
 * Points the configuration path at a temporary folder holding a minimal welmeto-config.xml, then
 * sets a file logging policy and turns on the DEBUG category through LoggingConfigurator. Before
 * the reload it stops DEBUG logging and puts back a terminal logger. So the DEBUG line can only
 * reach server.log if the reload read the saved settings back. The after method resets the same
 * global state: logging, the configuration path and the loaded configuration.
 */
package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.management.configuration.logging.LoggingCategory;
import welmeto.management.configuration.logging.LoggingConfigurator;
import welmeto.util.AmazonUtil;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.log.WriterLogger;
import welmeto.util.log.policies.SpecificFilePolicy;
import welmeto.util.log.policies.TerminalPolicy;

/**
 * The logging policy and categories the console sets are saved in welmeto-config.xml and are in
 * force again after the configuration is reloaded.
 */
public class LoggingConfigTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void restore() throws Exception
  {
    // Log and Paths hold static state; this restores a terminal default logger and the working
    // directory and reloads the configuration from there for later tests.
    Log.stopLogging( ILoggingConstants.DEBUG );
    Log.addLogger( Log.DEFAULT_LOGGER, new WriterLogger( new TerminalPolicy( null ) ) );
    Paths.setWelmeToPath( System.getProperty( "user.dir" ) );
    ORBServerConfig.config( null );
  }

  @Test
  public void consoleSettingsSurviveAReload() throws Exception
  {
    // Sends any metadata request made while loading to a local port rather than off the machine.
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
    File config = new File( folder.getRoot(), "WEB-INF/classes/welmeto-config.xml" );
    config.getParentFile().mkdirs();
    // DEBUG is disabled in the file, so a DEBUG line in the log after the reload shows the
    // console's change was saved to it.
    Files.write( config.toPath(), "<welmeto-config><logging><log enable=\"no\">DEBUG</log></logging><security/></welmeto-config>".getBytes( "UTF-8" ) );
    Paths.setWelmeToPath( folder.getRoot().getPath() );
    ORBServerConfig.config( null );

    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put( "fileName", new File( folder.getRoot(), "server.log" ).getPath() );
    LoggingConfigurator.getInstance().setLoggingPolicy( new SpecificFilePolicy( parameters ) );
    LoggingConfigurator.getInstance().updateLoggingCategory( new LoggingCategory( ILoggingConstants.DEBUG, true ) );
    Log.stopLogging( ILoggingConstants.DEBUG );
    Log.addLogger( Log.DEFAULT_LOGGER, new WriterLogger( new TerminalPolicy( null ) ) );

    ORBServerConfig.config( null );
    Log.log( ILoggingConstants.DEBUG, "after the reload" );

    // The reloaded configuration must name the file policy, not the terminal one installed before
    // the reload.
    assertEquals( SpecificFilePolicy.NAME, ORBConfig.getLoggingConfig().getLoggingPolicies().get( "Name" ) );
    assertTrue( new String( Files.readAllBytes( new File( folder.getRoot(), "server.log" ).toPath() ), "UTF-8" ).contains( "after the reload" ) );
  }
}
