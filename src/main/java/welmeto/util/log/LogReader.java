package welmeto.util.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a log file in pages of PAGE_SIZE bytes, so that the console can show large files.
 */
public class LogReader
{
  public static final int PAGE_SIZE = 16 * 1024;

  private static final LogReader instance = new LogReader();

  private String fileName;

  public static LogReader getInstance()
  {
    return instance;
  }

  public synchronized void setReader( String fileName )
  {
    this.fileName = fileName;
  }

  public synchronized int getNumberOfPages()
  {
    if( fileName == null )
      return 0;

    long length = new File( fileName ).length();
    return (int) ( ( length + PAGE_SIZE - 1 ) / PAGE_SIZE );
  }

  /**
   * The page with the given number, counted from 1; an empty string when there is no such page.
   */
  public synchronized String getPage( int page )
  {
    if( fileName == null || page < 1 )
      return "";

    try
    {
      RandomAccessFile file = new RandomAccessFile( fileName, "r" );

      try
      {
        long start = (long) ( page - 1 ) * PAGE_SIZE;

        if( start >= file.length() )
          return "";

        byte[] bytes = new byte[ (int) Math.min( PAGE_SIZE, file.length() - start ) ];
        file.seek( start );
        file.readFully( bytes );
        return new String( bytes, "UTF-8" );
      }
      finally
      {
        file.close();
      }
    }
    catch( IOException e )
    {
      return "";
    }
  }

  public synchronized String getLogContent()
  {
    StringBuilder content = new StringBuilder();
    int pages = getNumberOfPages();

    for( int i = 1; i <= pages; i++ )
      content.append( getPage( i ) );

    return content.toString();
  }
}
