package welmeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import welmeto.management.ManagementService;
import welmeto.util.ThreadContext;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Sends generated client code as a zip (mapped to codegen.wo). Parameter "uri" names a zip that
 * generateCode saved on the server; otherwise the code of "className" (optionally "Svc^method") is
 * generated now in format "type" (default 0), full project when "fullCode" is true.
 */
public class DownloadServlet extends HttpServlet implements ILoggingConstants
{
  /**
   * The download request this thread serves, or null.
   */
  public static HttpServletRequest getHttpRequest()
  {
    return ThreadContext.getHttpRequest();
  }

  @Override
  protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // The request is bound to the thread so that getHttpRequest and the code generation run from
    // here can see it. The finally block unbinds it because servlet threads are reused across
    // requests.
    ThreadContext.httpRequest.set( request );
    // read by ServiceScanner: maps become plain Objects in downloaded code
    ThreadContext.getProperties().put( "codegenForDownload", Boolean.TRUE );

    try
    {
      byte[] zip;
      String uri = request.getParameter( "uri" );

      if( uri != null )
      {
        // A missing saved zip makes readAllBytes throw NoSuchFileException, which the catch
        // answers with 404.
        zip = Files.readAllBytes( new File( ManagementService.getZipFilePath( uri ) ).toPath() );
      }
      else
      {
        String type = request.getParameter( "type" );
        boolean fullCode = Boolean.parseBoolean( request.getParameter( "fullCode" ) );
        // A non-numeric "type" throws NumberFormatException, which the catch answers with 500.
        int formatId = type == null ? 0 : Integer.parseInt( type );
        CodegeneratorResult result = new ManagementService().generateCode( request.getParameter( "className" ), null, formatId, false, fullCode );
        result.saveToZip( fullCode, false, formatId );
        zip = result.outputZipBytes;
      }

      response.setContentType( "application/zip" );
      response.setHeader( "Content-Disposition", "attachment; filename=\"welmeto-codegen.zip\"" );
      // The whole zip is in memory before anything is written, so its exact length can be declared
      // up front.
      response.setContentLength( zip.length );
      response.getOutputStream().write( zip );
    }
    catch( Exception e )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, "code download failed", e );

      // Only a missing saved zip gives 404. Every other failure, including a bad "type" or a
      // generation error, gives 500.
      response.sendError( e instanceof NoSuchFileException ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
    }
    finally
    {
      // Both thread entries are cleared on every path, error or not, so the next request on this
      // thread starts without them.
      ThreadContext.httpRequest.remove();
      ThreadContext.getProperties().remove( "codegenForDownload" );
    }
  }
}
