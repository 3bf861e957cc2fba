package welmeto.util.log.policies;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welmeto.util.Paths;

/**
 * Base of the policies that write to files: keeps the open file and the files written so far. A
 * subclass names the file each record goes to.
 */
public abstract class FilePolicy implements ILoggingPolicy
{
  protected final HashMap<String, String> parameters = new HashMap<String, String>();

  private final List<String> fileNames = new ArrayList<String>();
  private String currentFile;
  private Writer writer;

  protected FilePolicy( HashMap params )
  {
    if( params != null )
      for( Object key : params.keySet() )
        parameters.put( String.valueOf( key ), String.valueOf( params.get( key ) ) );
  }

  /**
   * The file the next record goes to.
   */
  protected abstract String getCurrentFileName();

  /**
   * A file name relative to the logs folder of the server, or the name itself when it is absolute.
   */
  protected String resolve( String fileName )
  {
    File file = new File( fileName );

    if( !file.isAbsolute() )
      file = new File( Paths.getWelmeToPath() + File.separator + "logs", fileName );

    return file.getAbsolutePath();
  }

  public HashMap<String, String> getParameters()
  {
    return parameters;
  }

  public synchronized Writer getWriter() throws IOException
  {
    String fileName = getCurrentFileName();

    if( writer == null || !fileName.equals( currentFile ) )
    {
      close();
      File file = new File( fileName );
      file.getParentFile().mkdirs();
      writer = new OutputStreamWriter( new FileOutputStream( file, true ), "UTF-8" );
      currentFile = fileName;

      if( !fileNames.contains( fileName ) )
        fileNames.add( fileName );
    }

    return writer;
  }

  public synchronized String[] getFileNames()
  {
    return fileNames.toArray( new String[ fileNames.size() ] );
  }

  public synchronized void close()
  {
    if( writer == null )
      return;

    try
    {
      writer.close();
    }
    catch( IOException ignore )
    {
    }

    writer = null;
  }
}
