/*
 * Turns an HTTP request into a Message with a reader chosen by its content type. The parameters
 * are stripped from the type and the reader class is looked up; then the whole body is buffered
 * and a new reader instance reads the bytes. The map is static, so every registry shares one set
 * of types.
 */
package welmeto.protocols;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import welmeto.message.Message;
import welmeto.reader.AMF0Reader;
import welmeto.reader.AMFXReader;
import welmeto.util.StreamReader;

/**
 * Reads requests into Messages, choosing the reader by the request's content type:
 * application/x-amf (AMF) and application/xml (AMFX) always, further types from the protocols
 * section.
 */
public class ProtocolRegistry
{
  private static final Map<String, Class> readers = new Hashtable<String, Class>();

  public ProtocolRegistry()
  {
    // Clearing the shared map drops any type added before this constructor runs, so addProtocol
    // calls for further types must come after the registry is built.
    readers.clear();
    addProtocol( "application/x-amf", AMF0Reader.class );
    addProtocol( "application/xml", AMFXReader.class );
  }

  /**
   * Registers the IProtocolReader class for a content type.
   */
  public static void addProtocol( String contentType, Class readerClass )
  {
    readers.put( contentType.toLowerCase(), readerClass );
  }

  public Message buildMessage( HttpServletRequest request ) throws UnknownRequestFormatException, IOException
  {
    // Parameters are cut off, so "Application/X-AMF; charset=UTF-8" looks up "application/x-amf".
    // A request without a content type looks up the text "null" and is refused.
    String contentType = String.valueOf( request.getContentType() ).split( ";" )[ 0 ].trim().toLowerCase();
    Class readerClass = readers.get( contentType );

    if( readerClass == null )
      throw new UnknownRequestFormatException( "unknown request format " + request.getContentType() );

    byte[] bytes = StreamReader.readStream( request.getInputStream() );

    try
    {
      return ( (IProtocolReader) readerClass.newInstance() ).readMessage( new ByteArrayInputStream( bytes ) );
    }
    catch( Exception e )
    {
      throw new UnknownRequestFormatException( "unable to read " + contentType + " request: " + e );
    }
  }
}
