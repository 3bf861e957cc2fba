/*
 * File helpers. copyFile streams a file's bytes to a destination in 8 KB chunks and creates
 * missing parent folders first. toFile turns a file: URL's path into a decoded file system path.
 */
package welmeto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class FileUtils
{
  public static void copyFile( File source, File destination ) throws IOException
  {
    File parent = destination.getAbsoluteFile().getParentFile();

    if( parent != null && !parent.exists() )
      parent.mkdirs();

    InputStream in = new FileInputStream( source );

    try
    {
      OutputStream out = new FileOutputStream( destination );

      try
      {
        byte[] buffer = new byte[ 8192 ];
        int read;

        // read returns -1 only at end of file; each shorter count is written as is, so a partial
        // last chunk is copied exactly.
        while( ( read = in.read( buffer ) ) != -1 )
          out.write( buffer, 0, read );
      }
      finally
      {
        // The nested finally blocks close the output before the input, and still close the input
        // when the output can't be opened.
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The file system path of a file: URL, with escapes such as %20 decoded.
   */
  public static String toFile( URL url )
  {
    try
    {
      // URLDecoder also turns '+' into a space, so the path "/a+b.jar" yields "/a b.jar".
      return URLDecoder.decode( url.getPath(), "UTF-8" );
    }
    catch( UnsupportedEncodingException e )
    {
      // Returns the raw path with its escapes still in place.
      return url.getPath();
    }
  }
}
