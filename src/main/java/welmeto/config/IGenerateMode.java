package welmeto.config;

import java.io.IOException;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Where code generation keeps the intermediate XML it writes and then reads back.
 */
public interface IGenerateMode
{
  /**
   * Called first. Then closeStream ends the writing, and generateStreamSource reads it back.
   */
  StreamResult generateStreamResult() throws IOException;

  void closeStream() throws IOException;

  StreamSource generateStreamSource() throws IOException;
}
