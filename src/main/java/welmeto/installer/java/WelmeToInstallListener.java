/*
 * Hooks into the installer's pack lifecycle to finish setup. beforePacks records the install path.
 * afterPack installs IDE templates for the VSTemplates pack; for any other pack it updates static
 * feature flags and copies the matching web-core variant over webapp/WEB-INF/web.xml. afterPacks
 * then runs an Ant script that fixes permissions on macOS plugin files. getDocument is a separate
 * helper that parses an XML file without loading external DTDs.
 */
package welmeto.installer.java;

import com.izforge.izpack.Pack;
import com.izforge.izpack.PackFile;
import com.izforge.izpack.event.InstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WelmeToInstallListener implements InstallerListener {

  /**
   * These flags are static and are only ever set to true, so each finished pack adds to the
   * feature set used by every later afterPack call.
   */
  private static boolean addspring = false;
  private static boolean addactivemq = false;
  private static boolean addrtmp = false;
  /**
   * Set in beforePacks and read when the VSTemplates pack finishes.
   */
  private static String installPath = null;

  public void beforePacks(AutomatedInstallData automatedInstallData, Integer integer, AbstractUIProgressHandler abstractUIProgressHandler) throws Exception {
    installPath = automatedInstallData.getInstallPath();
  }

  public void beforePack(Pack pack, Integer integer, AbstractUIProgressHandler abstractUIProgressHandler) throws Exception {
  }

  /**
   * Returning false tells the installer this listener needs no per-file or per-directory
   * callbacks.
   */
  public boolean isFileListener() {
    return false;
  }

  public void beforeDir( File file, PackFile packFile ) throws Exception {
  }

  public void afterDir( File file, PackFile packFile ) throws Exception {
  }

  public void beforeFile( File file, PackFile packFile ) throws Exception {
  }

  public void afterFile( File file, PackFile packFile ) throws Exception {
  }

  public void afterPack(Pack pack, Integer integer, AbstractUIProgressHandler abstractUIProgressHandler) throws Exception {
    if ( "VSTemplates".equals( pack.id ) )
    {
      VSTemplateInstaller.installTemplates( installPath );
    }
    else
    {
      // Because the flags accumulate, web.xml is rewritten after each later pack as well, using
      // every feature seen so far.
      if ( pack.id.equals( "addspring" ) )
      {
        addspring = true;
      }

      if ( pack.id.equals( "messaging" ) )
      {
        addrtmp = true;
      }

      if ( pack.id.equals( "activemq" ) )
      {
        addactivemq = true;
      }

      // The suffixes are added in the fixed order rtmp, spring, activemq, and spring is dropped
      // when rtmp is set. For example, the messaging and activemq packs give
      // web-core-rtmp-activemq.xml, while addspring alone gives web-core-spring.xml.
      String fname = "web-core";

      if ( addrtmp )
      {
        fname += "-rtmp";
      }

      if ( addspring && !addrtmp )
      {
        fname += "-spring";
      }

      if ( addactivemq )
      {
        fname += "-activemq";
      }

      fname += ".xml";

      if ( fname.equals( "web-core.xml" ) ) // default web.xml, nothing to replace
      {
        return;
      }

      // This local shadows the static field and takes the path from the installer singleton
      // instead.
      String installPath = AutomatedInstallData.getInstance().getInstallPath();

      String welmetoXmlSourcePath =
              installPath + File.separator + "webapp" + File.separator + "WEB-INF" + File.separator + fname;
      String welmetoXmlDestPath =
              installPath + File.separator + "webapp" + File.separator + "WEB-INF" + File.separator + "web.xml";

      File fileSource = new File( welmetoXmlSourcePath );
      File fileDestination = new File( welmetoXmlDestPath );

      if ( fileDestination.exists() )
      {
        fileDestination.delete();
      }
      fileDestination = new File( welmetoXmlDestPath );

      FileInputStream fis;
      FileOutputStream fos;

      fis = null;
      fos = null;
      try {
        // The whole variant file is read into one buffer and written out; any exception is passed
        // on to the installer.
        fos = new FileOutputStream( fileDestination );
        fis = new FileInputStream( fileSource );
        byte[] data = new byte[ (int) fileSource.length() ];
        fis.read( data );
        fos.write(data);
        fos.flush();
      }
      finally
      {
        // Failures while closing are swallowed, so they cannot replace an exception thrown by the
        // copy itself.
        try
         {
         if ( fis != null )
           {
           fis.close();
           }
         if ( fos != null )
           {
           fos.close();
           }
         }
        catch ( Exception e ) {}
      }
    }
  }

  public void afterPacks(AutomatedInstallData automatedInstallData, AbstractUIProgressHandler abstractUIProgressHandler) throws Exception {
    // Set proper permissions for macosx plugin files.
    pluginChmod(automatedInstallData,abstractUIProgressHandler);
  }

  public void afterInstallerInitialization(AutomatedInstallData automatedInstallData) throws Exception {
  }

  /**
   * Parses an XML file with validation and external DTD loading turned off, and the resolver
   * answers every external entity with empty content. A read failure is ignored and leaves
   * configBytes null, so the error then surfaces as an exception when the byte stream is built.
   */
  public static Document getDocument(String xmlFilePath) throws Exception {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    dbFactory.setValidating( false );
    dbFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    dbFactory.setFeature( "http://xml.org/sax/features/validation", false );
    DocumentBuilder builder = dbFactory.newDocumentBuilder();
    builder.setEntityResolver( new EntityResolver()
    {
      public InputSource resolveEntity( String publicId, String systemId )
      {
        return new InputSource( new StringReader( "" ) );
      }
    } );
    FileInputStream fis = null;
    byte[] configBytes = null;
    try
    {
      File webXmlFile = new File( xmlFilePath );
      fis = new FileInputStream( webXmlFile );
      configBytes = new byte[ (int) webXmlFile.length() ];
      fis.read( configBytes );
    } catch( Exception e )
    {
      //ignore
    } finally {
      if( fis != null )
        fis.close();
    }
    ByteArrayInputStream bais = new ByteArrayInputStream( configBytes );
    Document document = builder.parse( bais );
    bais.close();
    return document;
  }

  private void pluginChmod(AutomatedInstallData automatedInstallData, AbstractUIProgressHandler abstractUIProgressHandler) {
    // Files under <install>/integration/flexbuilder/macosx need their permissions fixed to work on Mac.

    String installPath = automatedInstallData.getInstallPath();
    String macOSXPath = installPath + File.separator
                      + "integration" + File.separator
                      + "flexbuilder" + File.separator
                      + "macosx";
    File macosxDir = new File(macOSXPath) ;
    // Nothing to do when the install has no macosx plugin folder.
    if (!macosxDir.exists()) return;

    Project project = new Project();
    // init loads Ant's built-in tasks and types so the script can use them.
    project.init();

    // invoke ant script to chmod this dir.
    String modFixPath = installPath + File.separator
                      + "webapp" + File.separator
                      + "WEB-INF" + File.separator
                      + "classes" + File.separator
                      + "modfix.xml" ;
    File buildFile = new File(modFixPath);

    // The folder path reaches the script as a property set before the build file is configured;
    // the script's default target is then run.
    project.setProperty( "fb.release.java.macosx.dir", macOSXPath );
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget(project.getDefaultTarget());
  }


}
