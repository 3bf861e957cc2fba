/*
 * Models generated code as a tree of files and directories, where each item keeps its own name and
 * a link to its parent, and `getPath` walks those links to build a relative path. The static
 * helpers walk a tree in three ways: into a zip stream with `/`-separated entry names, onto disk,
 * or into a list of `.java` paths. `resolvePath` loads an external folder into a
 * `CodeItemStreamHolder` tree with every file's bytes held in memory. It reads from disk when the
 * folder exists and otherwise looks in a zip archive found by climbing toward the WelmeTo root.
 * The root-level `saveToZip` overloads clear each child's parent link so that entry paths start
 * below the root.
 */
package welmeto.util.codegen;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import welmeto.config.ORBServerConfig;
import welmeto.management.codegen.CodegenFormat;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public abstract class CodeItem
{
  /**
   * The item's own path segment. `find` and `saveToZip` call `equals`/`startsWith` on it, so it
   * must be set before the tree is searched or zipped.
   */
  public String Name = null;
  
  /**
   * Parent directory, or null at the top of a path. Both root-level `saveToZip` overloads
   * overwrite this with null for the root's children.
   */
  public CodeDirectory Directory;
  
  public boolean isDirectory()
  {
    return this instanceof CodeDirectory;
  }
  
  public boolean isFile()
  {
    return this instanceof CodeFile;
  }
  
  /**
   * Prepends each ancestor's name, nearest first, until a null parent. Example: file "A.java"
   * under "src" (whose parent is null) gives "src" + separator + "A.java". The directory "src"
   * alone gives "src" + separator, and that trailing separator makes `CreateZip` emit a directory
   * entry.
   */
  public String getPath()
  {
    String path = Name;
    
    CodeDirectory pCodeDirectory = Directory;
    
    while( pCodeDirectory != null )
    {
      path = pCodeDirectory.Name + File.separator + path;
      pCodeDirectory = pCodeDirectory.Directory;
    }
    
    if( isDirectory() )
      path += File.separator;
    
    return path;
  }
  
  public abstract int getLineCount();
  public abstract int getLineCount( List<String> customTypes );
  public abstract int getLineCount( List<String> customTypes, Set<String> includedHeaders );
  
  /**
   * A negative type means no format, so no associated file is added. Otherwise the format is
   * looked up from the server's codegen configuration.
   */
  public static void saveToZip( ZipOutputStream stream, CodeItem item, boolean fullCode, int type ) throws IOException
  {    
	  CodegenFormat format = null;
	  if (type >= 0)
	  {
		  format = ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormat(type);
	  }
	  saveToZip( stream, item, fullCode, format);
  }
  /**
   * Only a root named "welmeto-codegen" can be zipped; any other root throws. The root gets no
   * entry of its own, so its children become the top-level entries.
   */
  public static void saveToZip( ZipOutputStream stream, CodeItem item, boolean fullCode, CodegenFormat format ) throws IOException
  {    
    if (item.Name.equals( "welmeto-codegen" ))
	{
      // Starts empty so that a null format adds nothing. `getAssociatedFileName` may itself yield
      // null, hence the null checks before trimming. The associated file goes in first, and only
      // for full code.
      String associatedFileName = "";
      if (format != null)
    	  associatedFileName = format.getAssociatedFileName();
	  
	  if (associatedFileName != null)
		  associatedFileName = associatedFileName.trim();
	  
	  if (associatedFileName != null &&  !associatedFileName.isEmpty()  &&  fullCode)
	  {
		  addFileToZip(stream, associatedFileName);
	  }
	  
      // Casts the root to `CodeDirectory`, so the named root must be a directory.
      for( CodeItem innerItem : ((CodeDirectory) item).getItems() )
      {
        // Names beginning with "." are dropped only when `fullCode` is false.
        if ( !fullCode && innerItem.Name.startsWith(".") ) // skip hidden files
        {
          continue;
        }
        // Clearing the parent drops the root's name from every descendant's path. This changes the
        // tree itself and stays after the call.
        innerItem.Directory = null; 
        CreateZip( innerItem, stream );
      }    
    }
    else
      throw new UnsupportedOperationException( "Not supported" );
  
  }
  
  /**
   * Same root handling as the format overload, but it never adds an associated file and never
   * skips hidden names.
   */
  public static void saveToZip( ZipOutputStream stream, CodeItem item ) throws Throwable
  {    
    if (item.Name.equals( "welmeto-codegen" ))
    {
      for( CodeItem innerItem : ((CodeDirectory) item).getItems() )
      {
        innerItem.Directory = null; 
        CreateZip( innerItem, stream );
      }    
    }
    else
      throw new Exception( "Not supported" );
  
  }
  
  /**
   * A relative `folderPath` is joined to `servicePath` when one is given, e.g. "gen" with "/svc"
   * becomes "/svc/gen". Otherwise it is resolved against the working directory.
   */
  protected static CodeItemStreamHolder resolvePath( String folderPath, String servicePath )
  {
    File folder = new File( folderPath );
    CodeItemStreamHolder resultCodeItemStreamHolder; 
    
    if( !folder.isAbsolute() && servicePath != null && !servicePath.isEmpty() )
      folder = new File( servicePath + File.separator + folderPath );
    
    if( !folder.exists() )
    {
      // try to search in zip
      resultCodeItemStreamHolder = searchInZip( folder );
    }
    else
    {
      resultCodeItemStreamHolder = searchOnHD( folder );
    }
    
    return resultCodeItemStreamHolder;
  }
  
  /**
   * Recurses in `listFiles` order. Each directory becomes a holder with a child list, and each
   * file becomes a holder whose whole content is buffered. Content is null when the file could not
   * be read.
   */
  private static CodeItemStreamHolder searchOnHD( File folder )
  {
    CodeItemStreamHolder codeItemStreamHolder;
    ByteArrayOutputStream contentStream;
    
    if( folder.isDirectory() )
    {
      codeItemStreamHolder = new CodeItemStreamHolder( folder.getName(), true );
      
      for( File subfile : folder.listFiles() )
      {
        codeItemStreamHolder.addCodeItemStreamHolder( searchOnHD( subfile ) );
      }
    }
    else
    {
      codeItemStreamHolder = new CodeItemStreamHolder( folder.getName() );
      
      contentStream = readFileToOutputStream( folder );
      
      codeItemStreamHolder.setContentStream( contentStream );
    }
    
    return codeItemStreamHolder;
  }
  
  /**
   * Returns null when the file cannot be opened. Read failures also come back as null from the
   * helper, so callers see one "no content" signal.
   */
  private static ByteArrayOutputStream readFileToOutputStream( File file )
  {
    InputStream inputStream = null;
    ByteArrayOutputStream outputStream = null;
    
    try
    {
      inputStream = new FileInputStream( file );
      outputStream = readInputStreamToOutputStream( inputStream, file.getPath() );
    }
    catch( FileNotFoundException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, "unable to load external code file "
            + file.getPath(), e );
      }
      return null;
    }
    
    return outputStream;
  }
  
  /**
   * Copies the stream into memory in 1024-byte chunks and closes the given stream in `finally`. It
   * returns null after logging on any `Throwable`.
   */
  private static ByteArrayOutputStream readInputStreamToOutputStream( InputStream inputStream, String filePath )
  {
    BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
    ByteArrayOutputStream outputStream = null;
    
    try
    {
      // `available()` only sizes the initial buffer; the buffer grows as needed while reading.
      outputStream = new ByteArrayOutputStream( bufferedInputStream.available() );
      byte[] buff = new byte[ 1024 ];
      int count;
      
      while( ( count = inputStream.read( buff ) ) != -1 )
      {
        outputStream.write( buff, 0, count );
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, "unable to load external code file " + filePath, e );
      }
      return null;
    }
    finally
    {
      if( inputStream != null )
      {
        try
        {
          inputStream.close();
        }
        catch( IOException ignore )
        {}
      }
    }
    
    return outputStream;
  }
    
  /**
   * Climbs from the missing path toward the WelmeTo root, trying "<dir>.zip" at each level. The
   * first archive found ends the search. Example: for <root>/a/b/c it tries a/b/c.zip, then
   * a/b.zip, then a.zip, and never the root itself.
   */
  private static CodeItemStreamHolder searchInZip( File source )
  {
    CodeItemStreamHolder resultCodeItemStreamHolder = null;
    File welmetoPathFolder = new File( Paths.getWelmeToPath() );
    String welmetoPath = welmetoPathFolder.getAbsolutePath();
    String zipFileName = source.getAbsolutePath();
    // Zip entry names use `/`, so the target path is normalised once here. Its length still
    // matches `zipFileName` character for character.
    String fileFullPath = zipFileName.replace( File.separatorChar, '/' );
    ZipFile zip;
    File zipFile;
    
    // Stops once the candidate reaches the root or leaves it, so no archive at or above the root
    // is tried.
    while( zipFileName.startsWith( welmetoPath ) && !zipFileName.equals( welmetoPath ) ) 
    {
      zipFile = new File( zipFileName + ".zip" );
      if( zipFile.exists() )
      {
        try
        {
          zip = new ZipFile( zipFile );
          
          // Takes the part of the target below the archive's directory. Example: target
          // <root>/a/b/c with <root>/a.zip gives "b/c". On the first pass the candidate equals the
          // full path, and `Math.min` clamps the result to "".
          String zipEntryName = fileFullPath.substring( Math.min( zipFileName.length() + 1, fileFullPath.length() ) );
          // Directory entries end with `/`, so that form is tried before the bare name.
          ZipEntry zipEntry = zip.getEntry( zipEntryName + '/' );
          
          if( zipEntry == null )
          {
            zipEntry = zip.getEntry( zipEntryName );
          }
          
          if(  zipEntry == null )
          {
            // Second layout: the archive's entries begin with its own base name. Example: a.zip
            // holding "a/b/c" gives "a" + "/" + "b/c". From the first pass, "c/" + "" gives "c/".
            zipEntryName = zipFileName.substring( zipFileName.lastIndexOf( File.separatorChar ) + 1 ) + '/' + zipEntryName;
            zipEntry = zip.getEntry( zipEntryName + '/' );
          }
          
          if(  zipEntry == null )
          {
            zipEntry = zip.getEntry( zipEntryName );
          }
          
          // An archive exists at this level but holds no matching entry, so the search ends with
          // null rather than moving up. An `IOException` ends it with null the same way.
          if( zipEntry == null )
          {
            return null;
          }
          resultCodeItemStreamHolder = unzipEntryStructure( zip, zipEntry );
        }
        catch( IOException e )
        {
          return null;
        }
        
        break;
      }
      
      // Moves to the directory holding the current archive candidate, e.g. <root>/a/b/c.zip leads
      // to <root>/a/b.
      zipFileName = zipFile.getParent();
    }
    
    return resultCodeItemStreamHolder;
  }
  
  /**
   * A file entry becomes a leaf with buffered bytes. A directory entry becomes a holder whose
   * direct children are found by scanning every entry in the archive, so each directory level
   * rescans the whole archive.
   */
  private static CodeItemStreamHolder unzipEntryStructure( ZipFile zip, ZipEntry zipEntry ) throws IOException
  {
    CodeItemStreamHolder resultCodeItemStreamHolder;
    
    if( !zipEntry.isDirectory() )
    {
      String fileName = zipEntry.getName().substring( zipEntry.getName().lastIndexOf( '/' ) + 1 );
      
      resultCodeItemStreamHolder = new CodeItemStreamHolder( fileName );
      
      // The "zip#entry" label is used only in the failure log message.
      ByteArrayOutputStream contentStream = readInputStreamToOutputStream( zip.getInputStream( zipEntry ), zip.getName() + '#' + zipEntry.getName() );
      
      resultCodeItemStreamHolder.setContentStream( contentStream );
    }
    else
    {
      String entryName = zipEntry.getName();
      // Strips the trailing `/`, then keeps the last segment: "a/b/" gives "a/b" and then "b".
      String entryDirName = entryName.substring( 0, entryName.length() - 1 );
      entryDirName = entryDirName.substring( entryDirName.lastIndexOf( '/' ) + 1 );
      
      resultCodeItemStreamHolder = new CodeItemStreamHolder( entryDirName, true );
                  
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while( entries.hasMoreElements() )
      {
        ZipEntry subEntry = entries.nextElement();
        
        // Derives each entry's parent prefix with a trailing `/`. Example: "a/b/x.java" gives
        // "a/b/", and the directory "a/b/c/" gives "a/b/c" and then "a/b/". It is a direct child
        // only when this prefix equals the directory's own entry name.
        String subEntryDir = subEntry.getName();
        if ( subEntry.isDirectory() )
        {
          subEntryDir = subEntryDir.substring( 0, subEntryDir.length() - 1 );
        }
        
        if( subEntryDir.contains( "/" ) )
        {
          subEntryDir = subEntryDir.substring( 0, subEntryDir.lastIndexOf( '/' ) + 1 );
        }
        
        if( subEntryDir.equals( entryName ) && !subEntry.getName().equals( entryName ) )
        {
          resultCodeItemStreamHolder.addCodeItemStreamHolder( unzipEntryStructure( zip, subEntry ) );
        }
      }


    }
    
    return resultCodeItemStreamHolder;
  }
  
  /**
   * The file is read from the WelmeTo path joined to the name with no separator added, and the
   * entry is stored under the bare name.
   */
  private static void addFileToZip(  ZipOutputStream stream, String associatedFileName)
      throws IOException, FileNotFoundException
  {
    // Copies the file into a new entry in 1024-byte chunks, then closes the file and the entry.
    byte[] buf = new byte[ 1024 ];
    ZipEntry zipEntry = new ZipEntry( associatedFileName );
    
    FileInputStream fin = new FileInputStream( Paths.getWelmeToPath() + associatedFileName );
    BufferedInputStream in = new BufferedInputStream( fin );
    stream.putNextEntry( zipEntry );

    int len;
    
    while ((len = in.read( buf )) >= 0)
    {
      stream.write ( buf, 0, len );
    }
    
    in.close();
    stream.closeEntry();
  }
  
  /**
   * `putNextEntry` closes any open entry, so no `closeEntry` is needed between items. A directory
   * gets its own entry (its path ends in a separator) and is followed by its children's entries.
   */
  public static void CreateZip( CodeItem item, ZipOutputStream stream )
   throws IOException
  {
    ZipEntry zipEntry = new ZipEntry( item.getPath().replace( File.separatorChar, '/' ) );
    stream.putNextEntry( zipEntry );
    
    if( item.isFile() )
    {
      final byte[] code = ((CodeFile) item).getBytes();
      stream.write( code, 0, code.length );
    }
    else
    {
      for( CodeItem innerItem : ((CodeDirectory) item).getItems() )
      {
        CreateZip( innerItem, stream );
      }
    }
  }
  
  /**
   * `path` must already end with a separator, because the name is appended directly. Parents are
   * created before their children: "/out/" with "src" makes "/out/src", and the children go under
   * "/out/src/". The result of `mkdir` is not checked.
   */
  public static void CreateFile( CodeItem item, String path ) throws Exception
  {
    if( item.isFile() )
    {
      File codeItemFile = new File( path + item.Name );
      FileOutputStream fos = new FileOutputStream( codeItemFile );
      fos.write( ((CodeFile) item).getBytes() );
      fos.close();
    }
    else
    {
      File codeItemFile = new File( path + item.Name );
      codeItemFile.mkdir();
    
      final CodeDirectory codeDirectory = (CodeDirectory) item;
    
      for( CodeItem innerItem : codeDirectory.getItems() )
      {
        CreateFile( innerItem, path + item.Name + File.separator );
      }
    }
  
  }
    
  /**
   * Adds file paths whose name contains ".java" anywhere. Other files and the directories
   * themselves are not added. `startingPath` must end with a separator, as in `CreateFile`.
   */
  public static void CreateFilePaths( CodeItem item, String startingPath, ArrayList paths )
  {
    if( item.isFile() && item.Name.indexOf( ".java" ) != -1 )
    {
      paths.add( startingPath + item.Name );
    }
    else
    {
      if( item.isDirectory() )
      {
        final CodeDirectory codeDirectory = (CodeDirectory) item;
      
        for( CodeItem innerItem : codeDirectory.getItems() )
        {
          CreateFilePaths( innerItem, startingPath + item.Name + File.separator, paths );
        }
      }
    }
  }
  
  /**
   * Depth-first search in item order that returns the first item whose bare name matches. Paths
   * are not compared, so duplicate names in different folders resolve to the first one reached.
   */
  public CodeItem find( String fileName )
  {
    if( Name.equals( fileName ) )
      return this;
    
    CodeItem result = null;
    
    if( isDirectory() )
    {
      CodeDirectory dir = (CodeDirectory) this; 
      
      Iterator iterator = dir.getItems().iterator();
      
      while( iterator.hasNext() )
      {
        result = ((CodeItem) iterator.next()).find( fileName );
          
        if( result != null ) 
          return result;
      }
    }
    
    return result;
  }
}
