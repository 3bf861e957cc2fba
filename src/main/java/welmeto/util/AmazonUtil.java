package welmeto.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Reads the EC2 instance metadata service. The system property welmeto.amazon.metadata.url
 * points it (and the Amazon probe of StartUpMode) at another address.
 */
public final class AmazonUtil
{
  public static final String METADATA_URL_PROPERTY = "welmeto.amazon.metadata.url";

  /**
   * Milliseconds, for both connecting and reading, so a host without the metadata service fails
   * fast.
   */
  private static final int TIMEOUT = 2000;

  public static String getMetadataURL()
  {
    return System.getProperty( METADATA_URL_PROPERTY, "http://169.254.169.254" );
  }

  /**
   * One metadata value of this instance, e.g. "instance-id" or "hostname".
   */
  public static String getMetaData( String key ) throws IOException
  {
    // The body is decoded as UTF-8 and trimmed of surrounding white space.
    return new String( read( getMetadataURL() + "/latest/meta-data/" + key ), "UTF-8" ).trim();
  }

  /**
   * Copies the jars the instance's user data lists (their URLs, separated by white space) into
   * WEB-INF/lib. An instance without user data deploys nothing.
   */
  public static void deployJars() throws IOException
  {
    String userData;

    try
    {
      userData = new String( read( getMetadataURL() + "/latest/user-data" ), "UTF-8" );
    }
    catch( FileNotFoundException noUserData )
    {
      return;
    }

    for( String jarURL : userData.trim().split( "\\s+" ) )
    {
      if( !jarURL.endsWith( ".jar" ) )
        continue;

      // Named by the part after the last slash, e.g. ".../lib/a.jar" gives "a.jar"; an existing
      // file of that name is overwritten.
      File jar = new File( Paths.getJarPath(), jarURL.substring( jarURL.lastIndexOf( '/' ) + 1 ) );

      try( OutputStream out = new FileOutputStream( jar ) )
      {
        // The file is opened before the download, so a failed download leaves it empty.
        out.write( read( jarURL ) );
      }

      if( Log.isLogging( ILoggingConstants.DEPLOYMENT ) )
        Log.log( ILoggingConstants.DEPLOYMENT, "Deployed " + jarURL + " to " + jar );
    }
  }

  private static byte[] read( String url ) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
    connection.setConnectTimeout( TIMEOUT );
    connection.setReadTimeout( TIMEOUT );

    try( InputStream in = connection.getInputStream() )
    {
      return StreamReader.readStream( in );
    }
  }
}
