package welmeto.config;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Keeps the intermediate XML of code generation in memory, for hosts where the application cannot
 * write files (Google App Engine).
 */
public class GAEGenerate implements IGenerateMode
{
  private StringWriter writer;

  public StreamResult generateStreamResult()
  {
    // Each call starts a new buffer, so output from earlier calls is dropped.
    writer = new StringWriter();
    return new StreamResult( writer );
  }

  /**
   * Nothing to close for an in-memory buffer.
   */
  public void closeStream()
  {
  }

  public StreamSource generateStreamSource()
  {
    // Must follow generateStreamResult, or writer is still null.
    return new StreamSource( new StringReader( writer.toString() ) );
  }
}
