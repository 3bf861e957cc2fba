package welmeto.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Locations of the server's files. Every path is derived from the web application root set at
 * start-up; before that the working directory stands in for it.
 */
public class Paths
{
  private static String welmetoPath = System.getProperty( "user.dir" );

  public static void setWelmeToPath( String path )
  {
    if( path == null )
      return;

    if( path.length() > 1 && ( path.endsWith( "/" ) || path.endsWith( File.separator ) ) )
      path = path.substring( 0, path.length() - 1 );

    welmetoPath = path;
  }

  public static String getWelmeToPath()
  {
    return welmetoPath;
  }

  /**
   * WEB-INF/classes/welmeto-config.xml under the root, or else the class path's welmeto-config.xml
   * (null when there is none).
   */
  public static URL getWelmeToConfigPath()
  {
    File file = new File( getClassPath(), "welmeto-config.xml" );

    if( file.exists() )
    {
      try
      {
        return file.toURI().toURL();
      }
      catch( MalformedURLException ignore )
      {
      }
    }

    return ClassLoaders.getContextClassLoader().getResource( "welmeto-config.xml" );
  }

  public static String getWelmeToConfigDirectory()
  {
    URL config = getWelmeToConfigPath();

    if( config != null && "file".equals( config.getProtocol() ) )
      return new File( FileUtils.toFile( config ) ).getParent() + File.separator;

    return getClassPath() + File.separator;
  }

  public static String getClassPath()
  {
    return welmetoPath + File.separator + "WEB-INF" + File.separator + "classes";
  }

  public static String getJarPath()
  {
    return welmetoPath + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
  }

  public static String getOutputPath()
  {
    return welmetoPath + File.separator + "weborbassets" + File.separator + "wdm" + File.separator + "output" + File.separator;
  }

  public static String getUploadPath()
  {
    return welmetoPath + File.separator + "upload";
  }

  /**
   * The folder that holds this web application and its sibling applications.
   */
  public static String getApplicationsPath()
  {
    String parent = new File( welmetoPath ).getAbsoluteFile().getParent();
    return parent == null ? welmetoPath : parent;
  }

  public static String getMediaContentPath()
  {
    return getApplicationsPath() + File.separator;
  }

  public static String getSettingsFilePath()
  {
    return welmetoPath + File.separator + "WEB-INF" + File.separator + "datamanagement" + File.separator + "settings.xml";
  }
}
