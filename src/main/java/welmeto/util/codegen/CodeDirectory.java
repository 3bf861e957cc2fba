package welmeto.util.codegen;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A folder of generated code.
 */
public class CodeDirectory extends CodeItem
{
  private ArrayList<CodeItem> items = new ArrayList<CodeItem>();

  public ArrayList<CodeItem> getItems()
  {
    return items;
  }

  /**
   * Adds the item and makes this directory its parent.
   */
  public void addItem( CodeItem item )
  {
    item.Directory = this;
    items.add( item );
  }

  public int getLineCount()
  {
    int count = 0;

    for( CodeItem item : items )
      count += item.getLineCount();

    return count;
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
   * An empty path gives a new unnamed directory under parent, to be filled from the XSLT output.
   * Otherwise the folder or file at path (relative to basePath, on disk or in a zip) is loaded with
   * its name and content; null when not found. hideContent (null = false) leaves files empty.
   */
  public static CodeItem build( CodeDirectory parent, String path, String basePath, Boolean hideContent )
  {
    if( path != null && !path.isEmpty() )
      return load( parent, path, basePath, hideContent );

    CodeDirectory directory = new CodeDirectory();
    directory.Directory = parent;
    return directory;
  }

  static CodeItem load( CodeDirectory parent, String path, String basePath, Boolean hideContent )
  {
    CodeItemStreamHolder holder = resolvePath( path, basePath );
    return holder == null ? null : convert( holder, parent, hideContent != null && hideContent );
  }

  private static CodeItem convert( CodeItemStreamHolder holder, CodeDirectory parent, boolean hideContent )
  {
    CodeItem item;

    if( holder.isDirectory() )
    {
      CodeDirectory directory = new CodeDirectory();

      for( CodeItemStreamHolder child : holder.getFileList() )
        directory.addItem( convert( child, directory, hideContent ) );

      item = directory;
    }
    else
    {
      CodeFile file = new CodeFile();
      file.Content = "";

      if( !hideContent && holder.getContentStream() != null )
      {
        file.bytes = holder.getContentStream().toByteArray();
        file.Content = new String( file.bytes, StandardCharsets.UTF_8 );
      }

      item = file;
    }

    item.Name = holder.getName();
    item.Directory = parent;
    return item;
  }
}
