package welmeto.writer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes an AMFX reply (Flex's XML encoding of AMF 3): an amfx element of header and body elements,
 * each value as its element. An array, object, date, XML or byte array takes the next reference
 * index of its header or body; one written before is written as a ref to it. Strings and traits are
 * written in full.
 */
public class AMFXFormatter implements IProtocolFormatter
{
  /**
   * An array or object being written: its end tag, and how many values it still waits for (-1 for an
   * object, which ends with endWriteObject).
   */
  private static class Open
  {
    /**
     * The closing tag appended when the array or object ends.
     */
    final String end;
    /**
     * Counts down as values are written; at 0 the array ends. Values of 0 or below are never
     * counted.
     */
    int left;

    Open( String end, int left )
    {
      this.end = end;
      this.left = left;
    }
  }

  private final StringBuilder xml = new StringBuilder();
  private final Deque<Open> open = new ArrayDeque<Open>();
  private final Map<Object, Integer> references = new IdentityHashMap<Object, Integer>();
  private int referenceCount;
  private String partEnd;

  public String getContentType()
  {
    return "application/xml";
  }

  public byte[] getBytes() throws Exception
  {
    // The root end tag is appended to a copy, so calling this twice does not duplicate it.
    return ( xml + "</amfx>" ).getBytes( "UTF-8" );
  }

  public void cleanup()
  {
    xml.setLength( 0 );
    open.clear();
    // The reference count and the part end are reset by beginPart, not here.
    references.clear();
  }

  public void beginWriteMessage( int headerCount )
  {
    // The root element stays open until getBytes closes it. The header count is not written.
    xml.append( "<amfx ver=\"3\" xmlns=\"http://www.macromedia.com/2005/amfx\">" );
  }

  public void beginWriteHeader( String name, boolean mustUnderstand )
  {
    beginPart( "header", "name=\"" + escape( name ) + "\" mustUnderstand=\"" + mustUnderstand + "\"" );
  }

  /**
   * Bodies go directly inside amfx, with no enclosing element.
   */
  public void beginWriteBodies( int bodyCount )
  {
  }

  public void beginWriteBody( String target, String responseURI )
  {
    beginPart( "body", "targetURI=\"" + escape( target ) + "\" responseURI=\"" + escape( responseURI ) + "\"" );
  }

  private void beginPart( String name, String attributes )
  {
    xml.append( '<' ).append( name ).append( ' ' ).append( attributes ).append( '>' );
    // Kept for endWriteBody, which ends headers as well as bodies.
    partEnd = "</" + name + ">";
    // Reference indices restart at 0 in every header and body.
    references.clear();
    referenceCount = 0;
  }

  public void endWriteBody()
  {
    xml.append( partEnd );
  }

  public void writeNull()
  {
    writeElement( "<null/>" );
  }

  public void writeBoolean( boolean value )
  {
    writeElement( value ? "<true/>" : "<false/>" );
  }

  public void writeNumber( Number value )
  {
    if( ( value instanceof Integer || value instanceof Short || value instanceof Byte ) &&
        value.intValue() >= -0x10000000 && value.intValue() < 0x10000000 )
      writeElement( "<int>" + value + "</int>" );
    else
      writeElement( "<double>" + value.doubleValue() + "</double>" );
  }

  public void writeString( String value )
  {
    writeElement( "<string>" + escape( value ) + "</string>" );
  }

  public void writeDate( Date value )
  {
    addReference( value );
    writeElement( "<date>" + value.getTime() + "</date>" );
  }

  public void writeXML( String value )
  {
    // Takes up an index with nothing recorded, so later indices stay aligned with the order in
    // which values were written.
    addReference( null );
    writeElement( "<xml>" + escape( value ) + "</xml>" );
  }

  public void writeByteArray( byte[] bytes )
  {
    addReference( bytes );
    StringBuilder hex = new StringBuilder();

    // Two digits per byte, high nibble first. The masks give 255 for -1, so -1 becomes FF.
    for( byte b : bytes )
      hex.append( Character.forDigit( b >> 4 & 15, 16 ) ).append( Character.forDigit( b & 15, 16 ) );

    writeElement( "<bytearray>" + hex.toString().toUpperCase() + "</bytearray>" );
  }

  public boolean writeReference( Object object )
  {
    Integer index = references.get( object );

    if( index != null )
      writeElement( "<ref id=\"" + index + "\"/>" );

    return index != null;
  }

  public void beginWriteArray( Object array, int length )
  {
    addReference( array );
    xml.append( "<array length=\"" ).append( length ).append( "\">" );
    open.push( new Open( "</array>", length ) );

    // No value will ever count down an empty array, so it is closed at once.
    if( length == 0 )
      end();
  }

  public boolean beginWriteArrayCollection( Object collection )
  {
    addReference( collection );
    xml.append( "<object type=\"flex.messaging.io.ArrayCollection\"><traits externalizable=\"true\"/>" );
    // Waits for exactly one value, the array that follows, and then closes the object.
    open.push( new Open( "</object>", 1 ) );
    return true;
  }

  public void beginWriteObject( Object object, String typeName, String[] propertyNames )
  {
    addReference( object );
    xml.append( typeName == null ? "<object>" : "<object type=\"" + escape( typeName ) + "\">" ).append( "<traits>" );

    for( String name : propertyNames )
      xml.append( "<string>" ).append( escape( name ) ).append( "</string>" );

    xml.append( "</traits>" );
    // -1 never reaches 0, so only endWriteObject can close an object.
    open.push( new Open( "</object>", -1 ) );
  }

  public void writeFieldName( String name )
  {
  }

  public void endWriteObject()
  {
    end();
  }

  /**
   * Remembers an object (or, for null, only takes up an index) for later references.
   */
  private void addReference( Object object )
  {
    if( object != null )
      references.put( object, referenceCount );

    referenceCount++;
  }

  private void writeElement( String element )
  {
    xml.append( element );
    valueWritten();
  }

  /**
   * Counts a value written into the array around it, and ends the array when it is full.
   */
  private void valueWritten()
  {
    Open around = open.peek();

    if( around != null && around.left > 0 && --around.left == 0 )
      end();
  }

  private void end()
  {
    xml.append( open.pop().end );
    // A closed array or object counts as one value of its container, so full nested arrays close
    // in a cascade: one value written into a 1-element array inside another 1-element array closes
    // both.
    valueWritten();
  }

  /**
   * Escapes text for content and attributes; a carriage return as a character reference, as XML
   * parsers turn a literal one into a line feed.
   */
  private static String escape( String text )
  {
    // & is replaced first, so the entities added afterwards are not escaped a second time.
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "\r", "&#13;" );
  }
}
