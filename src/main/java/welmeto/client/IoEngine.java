/*
 * Posts a request body to a URL over HttpURLConnection with one connect and read timeout, and
 * returns the whole response body when the status is 200.
 */
package welmeto.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import welmeto.util.StreamReader;

/**
 * The client's transport: an HTTP POST of AMF bytes, answered with AMF bytes.
 */
public class IoEngine
{
  private static final int DEFAULT_TIMEOUT = 30000;

  private int timeout = DEFAULT_TIMEOUT;

  /**
   * The connect and read timeout in milliseconds; 0 keeps the default.
   */
  public void setTimeout( int timeout )
  {
    // Zero falls back to 30000 ms; any other value is kept unchanged.
    this.timeout = timeout == 0 ? DEFAULT_TIMEOUT : timeout;
  }

  public byte[] send( String url, byte[] request ) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
    connection.setConnectTimeout( timeout );
    connection.setReadTimeout( timeout );
    connection.setRequestMethod( "POST" );
    connection.setRequestProperty( "Content-Type", "application/x-amf" );
    connection.setDoOutput( true );

    OutputStream out = connection.getOutputStream();
    out.write( request );
    out.close();

    // Any status other than 200 becomes an IOException naming the code and URL, before the body is
    // read.
    if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
      throw new IOException( "HTTP " + connection.getResponseCode() + " from " + url );

    InputStream in = connection.getInputStream();

    // The stream is closed even when reading fails.
    try
    {
      return StreamReader.readStream( in );
    }
    finally
    {
      in.close();
    }
  }
}
