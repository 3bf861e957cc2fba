package welmeto.protocols;

import java.io.IOException;
import java.io.InputStream;

import welmeto.message.Message;

/**
 * Reads a request of one protocol into a Message, with the formatter its reply is written with.
 * The registry makes a new reader for each request.
 */
public interface IProtocolReader
{
  /**
   * The stream holds the whole request body, already read into memory.
   */
  Message readMessage( InputStream stream ) throws IOException;
}
