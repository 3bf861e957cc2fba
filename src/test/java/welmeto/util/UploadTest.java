/*
 * Posts one multipart/form-data file part to a test web app and checks where it is stored: under
 * upload/<uploadId> when the deployment section enables console upload, and nowhere when it does
 * not.
 */
package welmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import welmeto.TestWebApp;

/**
 * A multipart/form-data POST to the servlet saves its files under the upload folder, when the
 * deployment section allows uploads from the console.
 */
public class UploadTest
{
  private static int post( TestWebApp app, String query ) throws Exception
  {
    // A single part named file, holding notes.txt with the text "hello upload", ended by the
    // boundary XyZ followed by "--"; only the response code is returned.
    return app.post( query, "multipart/form-data; boundary=XyZ", ( "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n" +
                     "Content-Type: text/plain\r\n\r\nhello upload\r\n--XyZ--\r\n" ).getBytes( "UTF-8" ) ).getResponseCode();
  }

  @Test
  public void uploadedFileLandsInTheUploadFolderOfItsUploadId() throws Exception
  {
    TestWebApp app = new TestWebApp( "<enableConsoleUpload>no<", "<enableConsoleUpload>yes<" ).start();

    try
    {
      assertEquals( 200, post( app, "?uploadId=u1" ) );
      assertEquals( "hello upload", app.read( "upload/u1/notes.txt" ) );

      // An uploadId of "../u2" must still land in upload/u2, inside the upload folder.
      assertEquals( 200, post( app, "?uploadId=../u2" ) );
      assertEquals( "hello upload", app.read( "upload/u2/notes.txt" ) );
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
      // The post still answers 200; only the missing upload folder shows that nothing was saved.
      assertEquals( 200, post( app, "?uploadId=u1" ) );
      assertFalse( new File( app.folder, "upload" ).exists() );
    }
    finally
    {
      app.stop();
    }
  }
}
