package welmeto.util.codegen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/**
 * A file of generated code. Files copied from disk or a zip keep their bytes as read.
 */
public class CodeFile extends CodeItem
{
  public String Content;

  byte[] bytes;

  public byte[] getBytes()
  {
    if( bytes != null )
      return bytes;

    return Content == null ? new byte[ 0 ] : Content.getBytes( StandardCharsets.UTF_8 );
  }

  public void save( String filePath ) throws IOException
  {
    FileOutputStream stream = new FileOutputStream( filePath );

    try
    {
      stream.write( getBytes() );
    }
    finally
    {
      stream.close();
    }
  }

  public int getLineCount()
  {
    return Content == null || Content.isEmpty() ? 0 : Content.split( "\r\n|\r|\n" ).length;
  }

  public int getLineCount( List<String> customTypes )
  {
    return getLineCount();
  }

  public int getLineCount( List<String> customTypes, Set<String> includedHeaders )
  {
    return getLineCount();
  }

  /**
   * See CodeDirectory.build; an empty path gives a new unnamed file under parent.
   */
  public static CodeItem build( CodeDirectory parent, String path, String basePath, Boolean hideContent )
  {
    if( path != null && !path.isEmpty() )
      return CodeDirectory.load( parent, path, basePath, hideContent );

    CodeFile file = new CodeFile();
    file.Directory = parent;
    return file;
  }
}
