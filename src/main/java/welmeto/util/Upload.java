package welmeto.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import welmeto.config.ORBServerConfig;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Saves the files of a multipart/form-data request under the upload folder, in the sub-folder
 * named by the request parameter uploadId when there is one, where the console's later calls find
 * them.
 */
public class Upload
{
  public void upload( HttpServletRequest request ) throws Exception
  {
    if( !ORBServerConfig.getORBConfig().getDeploymentHandler().isEnableConsoleUpload() )
      throw new Exception( "uploads from the console are disabled" );

    String uploadId = request.getParameter( "uploadId" );
    if( uploadId != null && new File( uploadId ).getName().equals( ".." ) )
      throw new Exception( "invalid uploadId" );
    File folder = uploadId == null ? new File( Paths.getUploadPath() ) : new File( Paths.getUploadPath(), new File( uploadId ).getName() );

    for( Part part : request.getParts() )
    {
      String fileName = part.getSubmittedFileName();

      if( fileName == null || fileName.length() == 0 )
        continue;

      folder.mkdirs();
      File file = new File( folder, new File( fileName ).getName() );
      // Part.write takes even an absolute path as relative to the container's temporary folder
      try( InputStream in = part.getInputStream() )
      {
        Files.copy( in, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }

      if( Log.isLogging( ILoggingConstants.INFO ) )
        Log.log( ILoggingConstants.INFO, "uploaded " + file.getAbsolutePath() );
    }
  }
}
