/*
 * Holds an in-memory tree of externally loaded code, built by the disk and zip readers in
 * `CodeItem`. Each node carries a name and a directory flag. A file node holds its buffered bytes,
 * and a directory node holds its child nodes.
 */
package welmeto.util.codegen;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

class CodeItemStreamHolder
{  
  private boolean isDirectory;
  private String name;
  /**
   * Null until set, and still null after a read that failed.
   */
  private ByteArrayOutputStream contentStream = null;
  /**
   * Created only for directory holders. Adding a child to a file holder throws
   * `NullPointerException`, so only directories may receive children.
   */
  private ArrayList<CodeItemStreamHolder> fileList = null;
  
  public CodeItemStreamHolder( String name )
  {
    this( name, false );
  }
  
  public CodeItemStreamHolder( String name, boolean isDirectory )
  {
    this.isDirectory = isDirectory;
    this.name = name;
    if( isDirectory )
    {
      fileList = new ArrayList<CodeItemStreamHolder>();
    }
  }
  
  public boolean isDirectory()
  {
    return isDirectory;
  }
  
  public void setContentStream( ByteArrayOutputStream contentStream )
  {
    this.contentStream = contentStream;
  }
  
  public ByteArrayOutputStream getContentStream()
  {
    return this.contentStream;
  }
  
  public boolean addCodeItemStreamHolder( CodeItemStreamHolder codeItemStreamHolder )
  {
    return fileList.add( codeItemStreamHolder );
  }
  
  public ArrayList<CodeItemStreamHolder> getFileList()
  {
    return fileList;
  }
  
  public String getName()
  {
    return name;
  }
}
