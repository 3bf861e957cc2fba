/*
 * Runs the IzPack install listener over a fake install folder. The test copies the web
 * application's shipped WEB-INF files and modfix.xml into the folder and writes a Mac plugin
 * script without the execute bit. It then calls beforePacks, then beforePack and afterPack for
 * each of three packs in order, then afterPacks. After each pack, web.xml must equal the shipped
 * variant for the packs installed so far. After afterPacks the script must be executable.
 */
package welmeto.installer.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;

/**
 * IzPack calls the listener as it installs the packs into a folder: the web.xml variants the
 * web application ships take the place of web.xml.
 */
public class WelmeToInstallListenerTest
{
  /**
   * The temporary root acts as the install path and is deleted after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String read( File file ) throws Exception
  {
    return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
  }

  private static void write( File file, String text ) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
  }

  @Test
  public void packsPickTheWebXmlAndTheMacPluginBecomesExecutable() throws Exception
  {
    File install = folder.getRoot();
    File webInf = new File( install, "webapp/WEB-INF" );
    File webXml = new File( webInf, "web.xml" );
    // The path is relative to the working directory. Only top-level files are copied, so every
    // web.xml variant sits beside web.xml.
    File shipped = new File( "src/main/webapp/WEB-INF" );
    for( File file : shipped.listFiles() )
      if( file.isFile() )
        write( new File( webInf, file.getName() ), read( file ) );
    File plugin = new File( install, "integration/flexbuilder/macosx/plugin.sh" );
    write( plugin, "#!/bin/sh" );
    // Checks the precondition, so that the later canExecute result shows the listener's work.
    assertFalse( plugin.canExecute() );

    // modfix.xml is read from the test classpath. try-with-resources closes the stream once it has
    // been copied into WEB-INF/classes.
    try( InputStream modfix = getClass().getResourceAsStream( "/modfix.xml" ) )
    {
      new File( webInf, "classes" ).mkdirs();
      Files.copy( modfix, new File( webInf, "classes/modfix.xml" ).toPath() );
    }

    AutomatedInstallData data = new AutomatedInstallData();
    data.setInstallPath( install.getPath() );
    WelmeToInstallListener listener = new WelmeToInstallListener();
    listener.beforePacks( data, 3, null );

    // Parallel arrays: after core the file is web.xml, after messaging web-core-rtmp.xml, and
    // after activemq web-core-rtmp-activemq.xml.
    String[] packs = { "core", "messaging", "activemq" };
    String[] webXmls = { "web.xml", "web-core-rtmp.xml", "web-core-rtmp-activemq.xml" };

    for( int i = 0; i < packs.length; i++ )
    {
      // Packs are handled in order with their index, as IzPack would call the listener.
      Pack pack = new Pack( packs[ i ], packs[ i ], "", null, null, false, true, false, null, true );
      listener.beforePack( pack, i, null );
      listener.afterPack( pack, i, null );
      assertEquals( read( new File( shipped, webXmls[ i ] ) ), read( webXml ) );
    }

    listener.afterPacks( data, null );
    assertTrue( plugin.canExecute() );
  }
}
