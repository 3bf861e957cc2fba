/*
 * Installs project templates into each IDE installation that the Windows registry reports. A
 * static block maps the two template years to registry keys. installTemplates reads each key's
 * InstallDir value through the reg command, and for each existing directory install copies one zip
 * per language and then runs the IDE's template-install command.
 */
package welmeto.installer.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class VSTemplateInstaller
{
  public static final int VS2008TEMPLATES = 2008;
  public static final int VS2010TEMPLATES = 2010;

  private static final String VS90_REGISTRY_KEY_X86 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\9.0";
  private static final String VS100_REGISTRY_KEY_X86 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\10.0";
  private static final String VS90_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\9.0";
  private static final String VS100_REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\10.0";
  private static final String PROJECT_TEMPLATES_PATH = "%s\\ProjectTemplates\\%s";

  /**
   * Each entry supplies both the source zip suffix and the template subfolder name.
   */
  private static String[] languages = new String[] {"CSharp", "VisualBasic"};
  private static Map<Integer,String> destinations = new HashMap<Integer, String>(2);

  static
  {
    try
    {
      // Any os.arch other than "x86" selects the Wow6432Node keys instead of the plain ones.
      if ( "x86".equals( System.getProperty( "os.arch" ) ) )
      {
        destinations.put( 2008, VS90_REGISTRY_KEY_X86 );
        destinations.put( 2010, VS100_REGISTRY_KEY_X86 );
      }
      else
      {
        destinations.put( 2008, VS90_REGISTRY_KEY );
        destinations.put( 2010, VS100_REGISTRY_KEY );
      }
    }
    catch( Throwable t )
    {}
  }

  /**
   * Runs reg query for one value and returns the text after the first REG_SZ marker, with leading
   * spaces and tabs skipped. It returns null when the marker is absent, for example when the key
   * or value is missing. Lines are joined without separators, so the value runs to the end of the
   * joined output.
   */
  public static String readRegistry( String location, String key) throws IOException
  {
    Process process = Runtime.getRuntime().exec( "reg query \""+ location +"\" /v "+key );

    BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
    StringBuilder sw = new StringBuilder();
    for ( String line = reader.readLine(); line != null; line = reader.readLine() )
      sw.append( line );

    String output = sw.toString();

    // Parse out the value
    int i = output.indexOf("REG_SZ");
    if (i == -1)
        return null;

    sw = new StringBuilder();
    i += 6; // skip REG_SZ

    // skip spaces or tabs
    for (;;)
    {
      if (i >= output.length())
          break;
      char c = output.charAt(i);
      if (c != ' ' && c != '\t')
          break;
      ++i;
    }

    for (;;)
    {
      if (i >= output.length())
        break;
      char c = output.charAt(i);
      if (c == '\r' || c == '\n')
          break;
      sw.append(c);
      ++i;
    }
    return sw.toString();
  }

  /**
   * Each key is tried on its own, so a failure is printed and the loop moves on to the next key.
   * An install runs only when InstallDir is non-empty and names an existing path.
   */
  public static void installTemplates( String welmeto_instalation_path )
  {
    for ( Integer vs_version : destinations.keySet() )
    {
      try
      {
        String vs_instalation_dir = readRegistry( destinations.get(vs_version), "InstallDir");
        if ( vs_instalation_dir != null && vs_instalation_dir.length() != 0 && new File( vs_instalation_dir ).exists() )
          install(welmeto_instalation_path, vs_instalation_dir);
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }
  }

  private static void install( String welmeto_instalation_path, String vs_instalation_dir) throws Exception
  {
    for ( String lang : languages )
    {
      // Ensures the language's template folder exists, then overwrites the zip there with the
      // matching zip from the install path.
      createDirectory( String.format( PROJECT_TEMPLATES_PATH, vs_instalation_dir, String.format( "%s\\Silverlight\\1033", lang ) ) );
      copyFile( new File(welmeto_instalation_path, String.format("webapp\\weborbassets\\silverlight\\WelmeToSilverlightApplication%s.zip", lang) ),
          new File(String.format( PROJECT_TEMPLATES_PATH, vs_instalation_dir, String.format( "%s\\Silverlight\\1033\\WelmeToSilverlightApplication.zip", lang ) ) ),
          true );
    }

    // InstallDir is expected to end with a separator, because the executable name is appended
    // directly. waitFor blocks until the command finishes.
    Process process = Runtime.getRuntime().exec( String.format("\"%sdevenv.exe", vs_instalation_dir) + "\" /InstallVSTemplates");
    process.waitFor();
  }

  /**
   * Creates a missing destination along with its parent folders. An existing destination is left
   * untouched unless overwrite is true. Both channels are closed in finally even when the transfer
   * fails.
   */
  private static void copyFile( File sourceFile, File destFile, boolean overwrite ) throws IOException
  {
      if(!destFile.exists())
      {
          destFile.getParentFile().mkdirs();
          destFile.createNewFile();
      } 
      else if(!overwrite) 
          return;

      FileChannel source = null;
      FileChannel destination = null;
      try
      {
          source = new FileInputStream(sourceFile).getChannel();
          destination = new FileOutputStream(destFile).getChannel();
          destination.transferFrom(source, 0, source.size());
      } 
      finally 
      {
          if(source != null) 
            source.close();

          if(destination != null) 
            destination.close();
      }
    }

    private static void createDirectory( String dirPath ) throws IOException
    {
      File directory = new File( dirPath );

      if ( !directory.exists() )
        directory.mkdirs();
    }
}
