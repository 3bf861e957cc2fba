/*
 * Turns the whole request body into a DOM and walks it. readMessage treats each child of the amfx
 * root as a header or body and reads its first element through readValue. readValue clears the
 * four tables before read dispatches on element names into readArray and readObject. Dates, XML,
 * byte arrays, arrays and objects take object-table slots in document order, which ref elements
 * index, while strings and traits fill tables of their own. The tables are fields, so one instance
 * reads one request at a time.
 */
package welmeto.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.protocols.IProtocolReader;
import welmeto.types.IAdaptingType;
import welmeto.util.StreamReader;
import welmeto.writer.AMFXFormatter;

/**
 * Reads an AMFX request (Flex's XML encoding of AMF 3: an amfx element of header and body elements)
 * with its string, object and traits reference tables, which start anew in each header and body. A
 * body whose value is an array carries its elements; a single value (the message Flex's HTTP
 * channel sends) becomes an array of one. The reply is written in AMFX.
 */
public class AMFXReader implements IProtocolReader
{
  private final List<String> strings = new ArrayList<String>();
  private final List<IAdaptingType> objects = new ArrayList<IAdaptingType>();
  private final List<Element> traits = new ArrayList<Element>();
  private final List<String[]> traitNames = new ArrayList<String[]>();

  public Message readMessage( InputStream stream ) throws IOException
  {
    // Parsing goes through AMF3Reader.parseXML, so a DOCTYPE in the request is refused and any
    // parse failure is an IOException.
    Element root = AMF3Reader.parseXML( new String( StreamReader.readStream( stream ), "UTF-8" ) ).getDocumentElement();

    if( !root.getNodeName().equals( "amfx" ) )
      throw new IOException( "not an AMFX request: " + root.getNodeName() );

    List<Header> headers = new ArrayList<Header>();
    List<Body> bodies = new ArrayList<Body>();

    for( Element part : children( root ) )
    {
      // Only the first child element is the value; a part with none throws
      // IndexOutOfBoundsException.
      IAdaptingType value = readValue( children( part ).get( 0 ) );

      // Any part whose name is not header is taken as a body.
      if( part.getNodeName().equals( "header" ) )
        headers.add( new Header( part.getAttribute( "name" ), Boolean.parseBoolean( part.getAttribute( "mustUnderstand" ) ), value ) );
      else
        bodies.add( new Body( part.getAttribute( "targetURI" ), part.getAttribute( "responseURI" ),
                              value instanceof ArrayType ? ( (ArrayType) value ).getArray() : new Object[]{ value } ) );
    }

    // getAttribute gives an empty string when ver is missing, so Integer.parseInt then throws
    // NumberFormatException.
    Message message = new Message( Integer.parseInt( root.getAttribute( "ver" ) ), headers.toArray( new Header[ 0 ] ), bodies.toArray( new Body[ 0 ] ) );
    message.setFormatter( new AMFXFormatter() );
    return message;
  }

  private IAdaptingType readValue( Element element ) throws IOException
  {
    strings.clear();
    objects.clear();
    traits.clear();
    traitNames.clear();
    return read( element );
  }

  private IAdaptingType read( Element element ) throws IOException
  {
    String text = element.getTextContent();

    // The null, undefined, true, false, int, double and string cases take no object-table slot, so
    // ref ids count only the other kinds.
    switch( element.getNodeName() )
    {
      case "null":
      case "undefined":
        return new ConcreteObject( null );
      case "true":
      case "false":
        return new ConcreteObject( element.getNodeName().equals( "true" ) );
      case "int":
        return new ConcreteObject( Integer.valueOf( text.trim() ) );
      case "double":
        return new ConcreteObject( Double.valueOf( text.trim() ) );
      case "string":
        return new StringType( readString( element ) );
      case "date":
        // The milliseconds are parsed as a double and truncated, so "1.5E3" gives a date 1500 ms
        // after the epoch.
        return add( new ConcreteObject( new Date( (long) Double.parseDouble( text.trim() ) ) ) );
      case "xml":
        return add( new ConcreteObject( AMF3Reader.parseXML( text ) ) );
      case "bytearray":
        // Each byte takes two hex digits: "0aff" gives 0x0A and 0xFF (as a byte, -1). A trailing
        // odd digit is not read.
        byte[] bytes = new byte[ text.trim().length() / 2 ];

        for( int i = 0; i < bytes.length; i++ )
          bytes[ i ] = (byte) Integer.parseInt( text.trim().substring( 2 * i, 2 * i + 2 ), 16 );

        return add( new ConcreteObject( bytes ) );
      case "ref":
        return objects.get( Integer.parseInt( element.getAttribute( "id" ) ) );
      case "array":
        return readArray( element );
      case "object":
        return readObject( element );
      default:
        throw new IOException( "unsupported AMFX type " + element.getNodeName() );
    }
  }

  private IAdaptingType add( IAdaptingType value )
  {
    objects.add( value );
    return value;
  }

  /**
   * An array of values only becomes an ArrayType; one with named items an AnonymousObject holding
   * them and the other values under their index.
   */
  private IAdaptingType readArray( Element element ) throws IOException
  {
    List<Element> values = children( element );
    boolean named = false;

    for( Element value : values )
      named |= value.getNodeName().equals( "item" );

    if( !named )
    {
      // The array is added before its children are read, so a ref inside it to the array resolves.
      ArrayType array = (ArrayType) add( new ArrayType( new Object[ values.size() ] ) );

      for( int i = 0; i < values.size(); i++ )
        array.getArray()[ i ] = read( values.get( i ) );

      return array;
    }

    AnonymousObject object = (AnonymousObject) add( new AnonymousObject() );
    int index = 0;

    // Children that are not items are numbered in order, skipping the items: int, item "a", int
    // gives the keys "0", "a", "1".
    for( Element value : values )
      if( value.getNodeName().equals( "item" ) )
        object.properties.put( value.getAttribute( "name" ), read( children( value ).get( 0 ) ) );
      else
        object.properties.put( String.valueOf( index++ ), read( value ) );

    return object;
  }

  /**
   * An object: its traits (property names, or a reference to traits read before) and then the
   * values in their order. Of the externalizable types it reads flex.messaging.io.ArrayCollection
   * and ObjectProxy, as the array or object they wrap.
   */
  private IAdaptingType readObject( Element element ) throws IOException
  {
    List<Element> values = children( element );
    Element traitsElement = values.get( 0 );
    String type = element.getAttribute( "type" );
    // The slot is reserved before traits and values are read. The object's ref id is therefore its
    // position at its start tag, and nested values take later ids.
    int index = objects.size();
    objects.add( null );

    String[] names;

    // a traits reference stands for the traits read before: their names and externalizable flag
    if( traitsElement.hasAttribute( "id" ) )
    {
      int id = Integer.parseInt( traitsElement.getAttribute( "id" ) );
      traitsElement = traits.get( id );
      names = traitNames.get( id );
    }
    else
    {
      // Inline trait names are string elements, so they take string-table ids just as string
      // values do.
      List<Element> nameElements = children( traitsElement );
      names = new String[ nameElements.size() ];

      for( int i = 0; i < names.length; i++ )
        names[ i ] = readString( nameElements.get( i ) );

      traits.add( traitsElement );
      traitNames.add( names );
    }

    // parseBoolean is true only for "true", ignoring case, so a missing attribute means not
    // externalizable.
    if( Boolean.parseBoolean( traitsElement.getAttribute( "externalizable" ) ) )
    {
      if( !type.equals( "flex.messaging.io.ArrayCollection" ) && !type.equals( "flex.messaging.io.ObjectProxy" ) )
        throw new IOException( "unsupported externalizable type " + type );

      // The wrapped value is the element after the traits. It replaces the reserved slot, so a ref
      // to the wrapper yields the array or object inside.
      IAdaptingType value = read( values.get( 1 ) );
      objects.set( index, value );
      return value;
    }

    AnonymousObject object = type.length() == 0 ? new AnonymousObject() : new NamedObject( type );
    objects.set( index, object );

    // The values follow the traits one per name, so the value for names[i] is child i + 1.
    for( int i = 0; i < names.length; i++ )
      object.properties.put( names[ i ], read( values.get( i + 1 ) ) );

    return object;
  }

  private String readString( Element element )
  {
    // A string with an id refers to this part's string table; otherwise its text is the value, and
    // only a non-empty text is added.
    if( element.hasAttribute( "id" ) )
      return strings.get( Integer.parseInt( element.getAttribute( "id" ) ) );

    String value = element.getTextContent();

    if( value.length() > 0 )
      strings.add( value );

    return value;
  }

  private static List<Element> children( Node node )
  {
    List<Element> elements = new ArrayList<Element>();

    // Only element children are kept, so whitespace text and comments between values are skipped.
    for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
      if( child instanceof Element )
        elements.add( (Element) child );

    return elements;
  }
}
