package welmeto.writer;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a reply in one protocol's encoding. MessageWriter drives it: the envelope first, then
 * each header and body value through the write methods below.
 */
public interface IProtocolFormatter
{
  /**
   * The HTTP content type of the reply.
   */
  String getContentType();

  /**
   * The reply written so far.
   */
  byte[] getBytes() throws Exception;

  /**
   * Frees what the formatter held for the reply.
   */
  void cleanup();

  /**
   * MessageWriter always passes 0, because replies carry no headers.
   */
  void beginWriteMessage( int headerCount ) throws IOException;

  void beginWriteHeader( String name, boolean mustUnderstand ) throws IOException;

  void beginWriteBodies( int bodyCount ) throws IOException;

  /**
   * MessageWriter passes the literal text "null" as the response URI.
   */
  void beginWriteBody( String target, String responseURI ) throws IOException;

  /**
   * Ends the header or body begun last.
   */
  void endWriteBody() throws IOException;

  void writeNull() throws IOException;

  void writeBoolean( boolean value ) throws IOException;

  void writeNumber( Number value ) throws IOException;

  void writeString( String value ) throws IOException;

  void writeDate( Date value ) throws IOException;

  void writeXML( String xml ) throws IOException;

  void writeByteArray( byte[] bytes ) throws IOException;

  /**
   * Writes a reference when the object was written before in this value, and says so.
   */
  boolean writeReference( Object object ) throws IOException;

  /**
   * Begins an array of the given length; its elements follow. The array object (or null) is
   * remembered for references.
   */
  void beginWriteArray( Object array, int length ) throws IOException;

  /**
   * Begins a Flex ArrayCollection wrapping the array that follows; false when the encoding has
   * none, and the array is written alone.
   */
  boolean beginWriteArrayCollection( Object collection ) throws IOException;

  /**
   * Begins an object with the given alias (null for an untyped object) and property names; each
   * property follows as writeFieldName and its value, then endWriteObject.
   */
  void beginWriteObject( Object object, String typeName, String[] propertyNames ) throws IOException;

  /**
   * Called before each property value. Both formatters shown ignore it, since the names already
   * went out with the traits.
   */
  void writeFieldName( String name ) throws IOException;

  /**
   * Called after the last property value. It ends the object begun last.
   */
  void endWriteObject() throws IOException;
}
