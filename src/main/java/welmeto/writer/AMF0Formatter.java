/*
 * Writes an AMF response into an in-memory buffer in call order: beginWriteMessage, then each
 * header or body starts with beginPart, which leaves four zero bytes for its length, and
 * endWriteBody patches the length of the part begun last. Arrays and objects are remembered by
 * identity, so a repeat can be written as a reference to its index; the table is cleared at every
 * part. getBytes returns what was written and cleanup empties buffer and references for reuse.
 */
package welmeto.writer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes an AMF envelope with AMF0 values.
 */
public class AMF0Formatter implements IProtocolFormatter
{
  /**
   * The bytes written, with a way to fill in a length once the part it measures is written.
   */
  private static class Buffer extends ByteArrayOutputStream
  {
    void setInt( int position, int value )
    {
      // Big-endian: i = 0 takes bits 31–24, so 258 is written as 00 00 01 02.
      for( int i = 0; i < 4; i++ )
        buf[ position + i ] = (byte) ( value >> 24 - 8 * i );
    }
  }

  private final Buffer buffer = new Buffer();
  protected final DataOutputStream out = new DataOutputStream( buffer );
  /**
   * Object written → { reference index, AMF3 marker it is referred to with }.
   */
  private final Map<Object, int[]> references = new IdentityHashMap<Object, int[]>();
  /**
   * Counts every index handed out, including those taken by null, so indices follow the order
   * values were registered.
   */
  private int referenceCount;
  /**
   * Buffer offset just past the length slot of the current part.
   */
  private int partStart;

  public String getContentType()
  {
    return "application/x-amf";
  }

  public byte[] getBytes() throws Exception
  {
    return buffer.toByteArray();
  }

  public void cleanup()
  {
    buffer.reset();
    resetReferences();
  }

  /**
   * Written as the envelope version; a subclass can override it.
   */
  protected int getVersion()
  {
    return 0;
  }

  protected void resetReferences()
  {
    references.clear();
    referenceCount = 0;
  }

  /**
   * Remembers an object (or, for null, only takes up an index) for later references.
   */
  protected void addReference( Object object, int marker )
  {
    if( object != null )
      references.put( object, new int[]{ referenceCount, marker } );

    referenceCount++;
  }

  protected int[] getReference( Object object )
  {
    return references.get( object );
  }

  public void beginWriteMessage( int headerCount ) throws IOException
  {
    out.writeShort( getVersion() );
    out.writeShort( headerCount );
  }

  public void beginWriteHeader( String name, boolean mustUnderstand ) throws IOException
  {
    writeUTF( name );
    out.writeBoolean( mustUnderstand );
    beginPart();
  }

  public void beginWriteBodies( int bodyCount ) throws IOException
  {
    out.writeShort( bodyCount );
  }

  public void beginWriteBody( String target, String responseURI ) throws IOException
  {
    writeUTF( target );
    writeUTF( responseURI );
    beginPart();
  }

  /**
   * Leaves room for the length of the header or body that starts here.
   */
  protected void beginPart() throws IOException
  {
    out.writeInt( 0 );
    // Taken after the slot, so the length excludes its own four bytes.
    partStart = buffer.size();
    // References restart per part, so one never points into an earlier header or body.
    resetReferences();
  }

  public void endWriteBody() throws IOException
  {
    // E.g. a slot at offset 20 gives partStart 24; with 40 bytes now in the buffer, 16 is written
    // at offsets 20–23.
    buffer.setInt( partStart - 4, buffer.size() - partStart );
  }

  public void writeNull() throws IOException
  {
    out.writeByte( 5 );
  }

  public void writeBoolean( boolean value ) throws IOException
  {
    out.writeByte( 1 );
    out.writeBoolean( value );
  }

  public void writeNumber( Number value ) throws IOException
  {
    out.writeByte( 0 );
    out.writeDouble( value.doubleValue() );
  }

  public void writeString( String value ) throws IOException
  {
    byte[] bytes = value.getBytes( "UTF-8" );

    // Strings over 65535 UTF-8 bytes don't fit a two-byte length, so they get another marker and a
    // four-byte length.
    if( bytes.length > 0xFFFF )
    {
      out.writeByte( 12 );
      out.writeInt( bytes.length );
    }
    else
    {
      out.writeByte( 2 );
      out.writeShort( bytes.length );
    }

    out.write( bytes );
  }

  public void writeDate( Date value ) throws IOException
  {
    out.writeByte( 11 );
    // Milliseconds since the epoch, as a double.
    out.writeDouble( value.getTime() );
    out.writeShort( 0 );
  }

  public void writeXML( String xml ) throws IOException
  {
    byte[] bytes = xml.getBytes( "UTF-8" );
    out.writeByte( 15 );
    out.writeInt( bytes.length );
    out.write( bytes );
  }

  /**
   * AMF0 has no byte array: the bytes go as an array of numbers.
   */
  public void writeByteArray( byte[] bytes ) throws IOException
  {
    // Registered under the byte[]'s identity, so writing the same array again can become a
    // reference; each byte goes as a signed number, 0xFF as -1.
    beginWriteArray( bytes, bytes.length );

    for( byte b : bytes )
      writeNumber( b );
  }

  public boolean writeReference( Object object ) throws IOException
  {
    int[] reference = getReference( object );

    if( reference == null )
      return false;

    out.writeByte( 7 );
    // Only the index is written, as a two-byte value.
    out.writeShort( reference[ 0 ] );
    return true;
  }

  public void beginWriteArray( Object array, int length ) throws IOException
  {
    // Registered before its elements are written, so an element that is the array itself can refer
    // back to it.
    addReference( array, 0 );
    out.writeByte( 10 );
    out.writeInt( length );
  }

  public boolean beginWriteArrayCollection( Object collection ) throws IOException
  {
    // Nothing is written for a collection here.
    return false;
  }

  public void beginWriteObject( Object object, String typeName, String[] propertyNames ) throws IOException
  {
    // Registered before its fields, so a field pointing back at the object can be written as a
    // reference.
    addReference( object, 0 );

    if( typeName == null )
      out.writeByte( 3 );
    else
    {
      out.writeByte( 16 );
      writeUTF( typeName );
    }
  }

  public void writeFieldName( String name ) throws IOException
  {
    writeUTF( name );
  }

  public void endWriteObject() throws IOException
  {
    // A zero-length name followed by the closing byte ends the field list.
    out.writeShort( 0 );
    out.writeByte( 9 );
  }

  private void writeUTF( String value ) throws IOException
  {
    // Names, targets and type names must stay within 65535 UTF-8 bytes to fit the two-byte length.
    byte[] bytes = value.getBytes( "UTF-8" );
    out.writeShort( bytes.length );
    out.write( bytes );
  }
}
