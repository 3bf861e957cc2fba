/*
 * Works out which hosting environment the process runs in and picks the matching config and
 * generate strategies. App Engine is detected from a system property, Amazon by probing a metadata
 * URL over HTTP, and Heroku by reading the first line of /etc/hostname. The Amazon and Heroku
 * answers are cached in static Boolean fields after their first check. configSettingsMode tries
 * App Engine, then Amazon, then Heroku, and falls back to a local config.
 */
package welmeto.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import welmeto.util.AmazonUtil;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class StartUpMode
{
  /**
   * Bit flags: callers OR them together, so PRODUCTION | DEVELOPMENT = 3 accepts either App Engine
   * mode.
   */
  public final static int PRODUCTION  = 1;
  public final static int DEVELOPMENT = 2;
  /**
   * Null means not checked yet; after the first check the value stays fixed for the life of the
   * process.
   */
  private static Boolean isAmazon;
  private static Boolean isHeroku;


  public static IConfigMode configSettingsMode()
  {
    if( isGAE( StartUpMode.PRODUCTION | StartUpMode.DEVELOPMENT ) )
    {
      return new GAEConfig();
    }
    if( isAMAZON() )
    {
      return new AmazonConfig();
    }
    if( isHEROKU() )
    {
      return new HerokuConfig();
    }
    else
    {
      return new LocalConfig();
    }
  }

  public static boolean isGAE( int flag )
  {
    String env = System.getProperty( "com.google.appengine.runtime.environment" );
    return isGAE( flag, env );
  }

  /**
   * Each mode counts only when its bit is set and env matches exactly. For example, flag 1 with
   * env "Development" gives false, while flag 3 with the same env gives true. A null env always
   * gives false.
   */
  public static boolean isGAE( int flag, String env )
  {
    if( ( flag & PRODUCTION ) == PRODUCTION && env != null && env.equals( "Production" ) )
    {
      return true;
    }
    if( ( flag & DEVELOPMENT ) == DEVELOPMENT && env != null && env.equals( "Development" ) )
    {
      return true;
    }
    return false;
  }

  public static boolean isCLOUD()
  {
    return isGAE( StartUpMode.PRODUCTION | StartUpMode.DEVELOPMENT ) || isAMAZON() || isHEROKU();
  }

  //Timeout for url connect and for reading from the input stream
  public final static int TIMEOUT = 2000;

  /**
   * Starts from 404 and keeps it on any connection or I/O failure, so an unreachable or slow host,
   * past the 2000 ms limits, reads as not found.
   */
  private static int getResponseCode( String urlString )
  {
    int responseCode = 404;
    try
    {
      URL u = new URL( urlString );
      HttpURLConnection huc = (HttpURLConnection) u.openConnection();
      huc.setRequestMethod( "GET" );
      huc.setConnectTimeout( TIMEOUT );
      huc.setReadTimeout( TIMEOUT );
      huc.connect();
      responseCode = huc.getResponseCode();
    }
    catch( MalformedURLException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage(), e );
      }
    }
    catch( IOException e )
    {
    }
    return responseCode;
  }

  public static boolean isAMAZON()
  {
    if( isAmazon == null )
    {
      // Any status other than 404, including 500, counts as running on Amazon.
      isAmazon = StartUpMode.getResponseCode( AmazonUtil.getMetadataURL() ) != 404;
    }
    return isAmazon;
  }

  public static IGenerateMode generateMode( String path ) throws IOException
  {
    if( isGAE( StartUpMode.PRODUCTION | StartUpMode.DEVELOPMENT ) )
    {
      return new GAEGenerate();
    }
    else
    {
      return new LocalGenerate( path );
    }
  }

  public static boolean isHEROKU()
  {
    // Sets false before probing, so a missing, unreadable or failing file leaves the answer false.
    if( isHeroku != null )
      return isHeroku;
    else
    {
      isHeroku = false;
    }

    try
    {
      File file = new File( "/etc/hostname" );

      if( file.canRead() && file.exists() )
      {
        BufferedReader br = new BufferedReader( new FileReader( file ) );
        String line = br.readLine();

        // Only an exact match of the whole first line counts; any exception here, including from
        // an empty file, is swallowed by the catch below.
        if( line.equals( "heroku-runtime" ) )
          isHeroku = true;

        br.close();
      }
    }
    catch( Throwable ignored )
    {
    }

    return isHeroku;
  }
}
