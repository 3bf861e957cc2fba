/*
 * Sends DEBUG records to a file in a temporary folder, then reads that file back through LogReader
 * in pages. The After method turns DEBUG off and puts a terminal logger back on the default
 * logger, so later tests stop writing to the temporary file.
 */
package welmeto.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welmeto.util.log.policies.SpecificFilePolicy;
import welmeto.util.log.policies.TerminalPolicy;

public class LoggingTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void restoreTerminal()
  {
    Log.stopLogging( ILoggingConstants.DEBUG );
    Log.addLogger( Log.DEFAULT_LOGGER, new WriterLogger( new TerminalPolicy( null ) ) );
  }

  @Test
  public void categoryLogsThroughFilePolicyAndReadsBackInPages()
  {
    String file = new File( folder.getRoot(), "c10.log" ).getAbsolutePath();
    HashMap<String, String> params = new HashMap<String, String>();
    params.put( "fileName", file );
    Log.addLogger( Log.DEFAULT_LOGGER, new WriterLogger( new SpecificFilePolicy( params ) ) );

    // DEBUG is not started yet, so this record must be dropped; the last assertion checks it never
    // reaches the file.
    Log.log( ILoggingConstants.DEBUG, "while the category is off" );
    Log.startLogging( ILoggingConstants.DEBUG );

    StringBuilder line = new StringBuilder();
    // Grows the line in 7-character steps until it is at least PAGE_SIZE long, e.g. 14 characters
    // for a size of 10, so this record fills the first page and "last record" lands on a second.
    while( line.length() < LogReader.PAGE_SIZE )
      line.append( "record " );
    Log.log( ILoggingConstants.DEBUG, line );
    Log.log( ILoggingConstants.DEBUG, "last record" );

    WriterLogger logger = (WriterLogger) Log.getLoggers().nextElement();
    assertTrue( Arrays.asList( logger.getFileNames() ).contains( file ) );

    LogReader reader = LogReader.getInstance();
    reader.setReader( file );
    assertEquals( 2, reader.getNumberOfPages() );
    String content = reader.getLogContent();
    // The two pages joined must give back the whole file, with nothing lost or repeated at the
    // page boundary.
    assertEquals( content, reader.getPage( 1 ) + reader.getPage( 2 ) );
    assertTrue( reader.getPage( 2 ).contains( "[DEBUG] last record" ) );
    assertFalse( content.contains( "category is off" ) );
  }
}
