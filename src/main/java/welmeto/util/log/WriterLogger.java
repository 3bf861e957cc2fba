package welmeto.util.log;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import welmeto.util.log.policies.ILoggingPolicy;

/**
 * Writes log records, one per line, to the writer its policy hands out.
 */
public class WriterLogger
{
  private final ILoggingPolicy policy;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

  public WriterLogger( ILoggingPolicy policy )
  {
    this.policy = policy;
  }

  public synchronized void log( String category, String message )
  {
    try
    {
      Writer writer = policy.getWriter();
      writer.write( "[" + dateFormat.format( new Date() ) + "] [" + Thread.currentThread().getName() + "] [" + category + "] " + message + System.getProperty( "line.separator" ) );
      writer.flush();
    }
    catch( IOException e )
    {
      System.err.println( "unable to write log record: " + e + ": " + message );
    }
  }

  /**
   * The files this logger has written, or null when it writes to no file.
   */
  public String[] getFileNames()
  {
    return policy.getFileNames();
  }

  public synchronized void close()
  {
    policy.close();
  }
}
