/*
 * Encodes replies in AMF3 on top of the AMF0 envelope writer: each header or body part gets the
 * switch marker, then each value is written as its AMF3 marker followed by U29-encoded lengths,
 * counts or indices. Dates, XML, byte arrays, arrays and objects go through the inherited
 * reference table. Strings and traits use the two tables held here, and resetReferences clears all
 * three together.
 */
package welmeto.writer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an AMF envelope of version 3 whose header and body values are AMF3, each behind the
 * switch marker. Used without an envelope, it writes bare AMF3 values.
 */
public class AMF3Formatter extends AMF0Formatter
{
  /**
   * Index of each non-empty string already written, in order of first write; a repeat is sent as
   * index<<1 instead of its bytes.
   */
  private final Map<String, Integer> strings = new HashMap<String, Integer>();
  /**
   * Index of each traits key already written; a key is the alias plus its property name list, or
   * the ArrayCollection class name.
   */
  private final Map<String, Integer> traits = new HashMap<String, Integer>();

  @Override
  protected int getVersion()
  {
    return 3;
  }

  @Override
  protected void resetReferences()
  {
    super.resetReferences();
    strings.clear();
    traits.clear();
  }

  @Override
  protected void beginPart() throws IOException
  {
    super.beginPart();
    // Marker 17 switches to AMF3, so the value that follows each part header is read as AMF3.
    out.writeByte( 17 );
  }

  @Override
  public void writeNull() throws IOException
  {
    out.writeByte( 1 );
  }

  @Override
  public void writeBoolean( boolean value ) throws IOException
  {
    out.writeByte( value ? 3 : 2 );
  }

  @Override
  public void writeNumber( Number value ) throws IOException
  {
    // Only int, short and byte within the signed 29-bit range fit the integer marker; 0x10000000,
    // or any long however small, is sent as a double.
    if( ( value instanceof Integer || value instanceof Short || value instanceof Byte ) &&
        value.intValue() >= -0x10000000 && value.intValue() < 0x10000000 )
    {
      out.writeByte( 4 );
      writeU29( value.intValue() );
    }
    else
    {
      out.writeByte( 5 );
      out.writeDouble( value.doubleValue() );
    }
  }

  @Override
  public void writeString( String value ) throws IOException
  {
    out.writeByte( 6 );
    writeStringValue( value );
  }

  @Override
  public void writeDate( Date value ) throws IOException
  {
    out.writeByte( 8 );
    addReference( value, 8 );
    // U29 1 marks the date as inline rather than a reference; the time follows as milliseconds in
    // a double.
    writeU29( 1 );
    out.writeDouble( value.getTime() );
  }

  @Override
  public void writeXML( String xml ) throws IOException
  {
    byte[] bytes = xml.getBytes( "UTF-8" );
    out.writeByte( 11 );
    addReference( null, 11 );
    // The low bit marks inline data, so 5 bytes are sent as 5<<1|1 = 11.
    writeU29( bytes.length << 1 | 1 );
    out.write( bytes );
  }

  @Override
  public void writeByteArray( byte[] bytes ) throws IOException
  {
    out.writeByte( 12 );
    addReference( bytes, 12 );
    writeU29( bytes.length << 1 | 1 );
    out.write( bytes );
  }

  @Override
  public boolean writeReference( Object object ) throws IOException
  {
    int[] reference = getReference( object );

    if( reference == null )
      return false;

    out.writeByte( reference[ 1 ] );
    // A low bit of 0 marks a reference, so index 3 is sent as U29 6 after the marker.
    writeU29( reference[ 0 ] << 1 );
    return true;
  }

  @Override
  public void beginWriteArray( Object array, int length ) throws IOException
  {
    out.writeByte( 9 );
    addReference( array, 9 );
    writeU29( length << 1 | 1 );
    // The empty key ends the associative part, leaving only the dense elements.
    writeStringValue( "" );
  }

  @Override
  public boolean beginWriteArrayCollection( Object collection ) throws IOException
  {
    out.writeByte( 10 );
    addReference( collection, 10 );

    if( !writeTraitReference( "flex.messaging.io.ArrayCollection" ) )
    {
      // 7 sets inline object, inline traits and externalizable with no sealed names; the array
      // written next is the externalized content.
      writeU29( 7 );
      writeStringValue( "flex.messaging.io.ArrayCollection" );
    }

    return true;
  }

  /**
   * Objects are written with sealed traits: the alias (empty when untyped) and the property names.
   */
  @Override
  public void beginWriteObject( Object object, String typeName, String[] propertyNames ) throws IOException
  {
    out.writeByte( 10 );
    addReference( object, 10 );

    // The property names are part of the key, so the same alias with a different property list
    // gets traits of its own.
    if( writeTraitReference( typeName + ":" + Arrays.toString( propertyNames ) ) )
      return;

    // The low bits 3 mean inline object and inline traits, neither externalizable nor dynamic, so
    // 2 properties give 2<<4|3 = 35.
    writeU29( propertyNames.length << 4 | 3 );
    writeStringValue( typeName == null ? "" : typeName );

    for( String name : propertyNames )
      writeStringValue( name );
  }

  /**
   * Sealed traits already carry the names and the values follow in that order, so no name or end
   * marker is written.
   */
  @Override
  public void writeFieldName( String name )
  {
  }

  @Override
  public void endWriteObject()
  {
  }

  /**
   * Writes a reference to traits written before in this value; else remembers them as the next.
   */
  private boolean writeTraitReference( String key ) throws IOException
  {
    Integer index = traits.get( key );

    // On first use the key takes the next index and false is returned, so the caller writes the
    // traits inline; a later use writes index<<2|1, for example 9 for index 2.
    if( index == null )
      traits.put( key, traits.size() );
    else
      writeU29( index << 2 | 1 );

    return index != null;
  }

  private void writeStringValue( String value ) throws IOException
  {
    Integer index = strings.get( value );

    if( index != null )
    {
      writeU29( index << 1 );
      return;
    }

    // The empty string never enters the table, so it is always written inline as U29 1.
    if( value.length() > 0 )
      strings.put( value, strings.size() );

    byte[] bytes = value.getBytes( "UTF-8" );
    writeU29( bytes.length << 1 | 1 );
    out.write( bytes );
  }

  private void writeU29( int value ) throws IOException
  {
    // Masking to 29 bits turns a negative int into its two's-complement form, so -1 becomes
    // 0x1FFFFFFF and takes four bytes.
    value &= 0x1FFFFFFF;

    // Values from 2^21 up take four bytes: three of 7 bits with the continuation bit set, then a
    // final byte that carries a full 8 bits.
    if( value >= 0x200000 )
    {
      out.writeByte( value >> 22 | 0x80 );
      out.writeByte( value >> 15 & 0x7F | 0x80 );
      out.writeByte( value >> 8 & 0x7F | 0x80 );
      out.writeByte( value & 0xFF );
      return;
    }

    if( value >= 0x4000 )
      out.writeByte( value >> 14 | 0x80 );

    // For 300 this writes 0x82 (300>>7 = 2, plus the continuation bit), then 0x2C.
    if( value >= 0x80 )
      out.writeByte( value >> 7 & 0x7F | 0x80 );

    out.writeByte( value & 0x7F );
  }
}
