package welmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import welmeto.TestWebApp;

/**
 * S3: a multipart/form-data POST to the servlet saves its files under the upload folder, when the
 * deployment section allows uploads from the console.
 */
public class UploadTest
{
  private static int post( TestWebApp app, String query ) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( app.root + "welmeto.wo" + query ).openConnection();
    connection.setRequestMethod( "POST" );
    connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=XyZ" );
    connection.setDoOutput( true );
    OutputStream out = connection.getOutputStream();
    out.write( ( "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n" +
                 "Content-Type: text/plain\r\n\r\nhello upload\r\n--XyZ--\r\n" ).getBytes( "UTF-8" ) );
    out.close();
    return connection.getResponseCode();
  }

  @Test
  public void uploadedFileLandsInTheUploadFolderOfItsUploadId() throws Exception
  {
    TestWebApp app = new TestWebApp( "<enableConsoleUpload>no<", "<enableConsoleUpload>yes<" ).start();

    try
    {
      assertEquals( 200, post( app, "?uploadId=u1" ) );
      File saved = new File( app.folder, "upload/u1/notes.txt" );
      assertEquals( "hello upload", new String( Files.readAllBytes( saved.toPath() ), "UTF-8" ) );

      assertEquals( 200, post( app, "?uploadId=../u2" ) );
      assertEquals( "hello upload", new String( Files.readAllBytes( new File( app.folder, "upload/u2/notes.txt" ).toPath() ), "UTF-8" ) );
    }
    finally
    {
      app.stop();
    }
  }

  @Test
  public void nothingIsSavedWhenConsoleUploadIsDisabled() throws Exception
  {
    TestWebApp app = new TestWebApp().start();

    try
    {
      assertEquals( 200, post( app, "?uploadId=u1" ) );
      assertFalse( new File( app.folder, "upload" ).exists() );
    }
    finally
    {
      app.stop();
    }
  }
}
