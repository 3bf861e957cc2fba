/*
 * Carries the tree produced by code generation and packs it into an in-memory zip. `saveToZip`
 * creates a fresh download key, writes the tree into the archive, and optionally also writes the
 * archive to disk under that key. The archive bytes are always stored on the object, even after a
 * failure.
 */
package welmeto.util.codegen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import welmeto.management.ManagementService;
import welmeto.util.UUID;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.writer.IUseDirectFieldAccess;

/**
 * This is a result of codegeneration.
 * 
 */
public class CodegeneratorResult implements IUseDirectFieldAccess
{
  /**
   * Root of the generated structure.
   */
  public CodeItem Result = new CodeFile();
  /**
   * True only when the caller asked for a disk copy and the whole save completed without error.
   */
  public boolean SavedOnServer = false;
  
  /**
   * Replaced with a new key on every `saveToZip` call.
   */
  public String DownloadUri = "";
  public String Info = "";
  public int LineCount = 0;
  /**
   * The archive bytes from the last `saveToZip` call. They may be partial if writing failed
   * midway.
   */
  public byte[] outputZipBytes; 
  

	
	@Override
  public String toString()
  {
    return "CodegeneratorResult [DownloadUri=" + DownloadUri + ", Info="
        + Info + ", LineCount=" + LineCount + ", Result=" + Result
        + ", SavedOnServer=" + SavedOnServer + ", outputZipBytes="
        + ((outputZipBytes != null) ? outputZipBytes.length : 0 ) + "]";
  }

  /**
   * -1 selects no codegen format, so no associated file is added, and nothing is written to disk.
   */
  public void saveToZip( boolean fullCode )
    {
        saveToZip( fullCode, false, -1 );
    }

    public void saveToZip( boolean fullCode, boolean savedOnServer, int serviceType )
    {
        DownloadUri = new UUID().getKey();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ZipOutputStream fileStream = new ZipOutputStream( byteOutputStream );

        try
        {
            CodeItem.saveToZip( fileStream, Result, fullCode, serviceType );
            // `finish` writes the zip's central directory. Without it the bytes taken below would
            // not form a complete archive.
            fileStream.finish();

            // where DownloadServlet finds it (ManagementService.getZipFilePath)
            if( savedOnServer )
            {
              File zipFile = new File( ManagementService.getZipFilePath( DownloadUri ) );
              zipFile.getParentFile().mkdirs();
              Files.write( zipFile.toPath(), byteOutputStream.toByteArray() );
            }
        }
        catch( Throwable e )
      {
        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        {
          Log.log( ILoggingConstants.EXCEPTION, "unable to save to zip", e );
        }
        // Any failure, whether zipping or writing the file, marks the result as not saved. The
        // bytes gathered so far are still kept below.
        savedOnServer = false;
      }

        outputZipBytes = byteOutputStream.toByteArray();
        SavedOnServer = savedOnServer;
    }

}
