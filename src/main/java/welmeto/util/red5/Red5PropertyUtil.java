package welmeto.util.red5;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the Red5 server the web application runs in.
 */
public class Red5PropertyUtil
{
  /**
   * The rtmp.port of Red5's red5.properties (in the folder the system property red5.config_root
   * names), or null outside Red5.
   */
  public static String getRTMPPort()
  {
    String configRoot = System.getProperty( "red5.config_root" );

    // Outside Red5 this property is unset, so there is no file to read.
    if( configRoot == null )
      return null;

    Properties properties = new Properties();

    try
    {
      InputStream in = new FileInputStream( new File( configRoot, "red5.properties" ) );

      try
      {
        properties.load( in );
      }
      finally
      {
        // Closed even when load fails; a missing or unreadable file gives null, as outside Red5
        // does.
        in.close();
      }
    }
    catch( Exception noProperties )
    {
      return null;
    }

    return properties.getProperty( "rtmp.port" );
  }
}
