/*
 * Decodes one AMF3 value from a DataInputStream that an AMF0Reader has positioned at it. readValue
 * dispatches on the marker. Strings, XML, dates, byte arrays, arrays and objects start with a U29
 * header whose low bit is 1 for an inline value and 0 for a table index in the rest. Each table
 * fills in the order values appear. The static readUTF and parseXML are shared with the AMF0 and
 * AMFX readers.
 */
package welmeto.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import welmeto.types.IAdaptingType;

/**
 * Reads one AMF3 value with its string, object and trait reference tables. Of the externalizable
 * types it reads flex.messaging.io.ArrayCollection and ObjectProxy, as the array or object they
 * wrap.
 */
public class AMF3Reader
{
  private final DataInputStream in;
  private final List<String> strings = new ArrayList<String>();
  private final List<IAdaptingType> objects = new ArrayList<IAdaptingType>();
  private final List<Object[]> traits = new ArrayList<Object[]>();

  public AMF3Reader( DataInputStream in )
  {
    this.in = in;
  }

  public IAdaptingType readValue() throws IOException
  {
    int marker = in.readUnsignedByte();

    switch( marker )
    {
      case 0:
      case 1:
        return new ConcreteObject( null );
      case 2:
      case 3:
        return new ConcreteObject( marker == 3 );
      case 4:
        int value = readU29();
        // The value is a 29-bit two's complement integer: 0x1FFFFFFF has bit 28 set and becomes
        // 0x1FFFFFFF - 0x20000000 = -1, while 0x0FFFFFFF stays positive.
        return new ConcreteObject( ( value & 0x10000000 ) == 0 ? value : value - 0x20000000 );
      case 5:
        return new ConcreteObject( in.readDouble() );
      case 6:
        return new StringType( readString() );
      case 7:
      case 11:
        int xml = readU29();
        // Both markers carry XML. An inline value gives its byte length as xml >> 1 and takes an
        // object-table slot; a reference returns the earlier value.
        return ( xml & 1 ) == 0 ? objects.get( xml >> 1 ) : add( new ConcreteObject( parseXML( readUTF( in, xml >> 1 ) ) ) );
      case 8:
        int date = readU29();
        return ( date & 1 ) == 0 ? objects.get( date >> 1 ) : add( new ConcreteObject( new Date( (long) in.readDouble() ) ) );
      case 9:
        return readArray();
      case 10:
        return readObject();
      case 12:
        int length = readU29();

        if( ( length & 1 ) == 0 )
          return objects.get( length >> 1 );

        byte[] bytes = new byte[ length >> 1 ];
        in.readFully( bytes );
        return add( new ConcreteObject( bytes ) );
      default:
        throw new IOException( "unsupported AMF3 type " + marker );
    }
  }

  private IAdaptingType add( IAdaptingType value )
  {
    objects.add( value );
    return value;
  }

  /**
   * A dense array becomes an ArrayType; an array with named entries an AnonymousObject holding
   * them and the dense entries under their index.
   */
  private IAdaptingType readArray() throws IOException
  {
    int header = readU29();

    if( ( header & 1 ) == 0 )
      return objects.get( header >> 1 );

    String key = readString();

    if( key.length() == 0 )
    {
      ArrayType array = (ArrayType) add( new ArrayType( new Object[ header >> 1 ] ) );

      for( int i = 0; i < array.getArray().length; i++ )
        array.getArray()[ i ] = readValue();

      return array;
    }

    AnonymousObject object = (AnonymousObject) add( new AnonymousObject() );

    for( ; key.length() > 0; key = readString() )
      object.properties.put( key, readValue() );

    // The dense entries follow the named ones under "0", "1" and so on. Header 5, for example, is
    // inline (5 & 1) and has 5 >> 1 = 2 dense entries.
    for( int i = 0; i < header >> 1; i++ )
      object.properties.put( String.valueOf( i ), readValue() );

    return object;
  }

  private IAdaptingType readObject() throws IOException
  {
    int header = readU29();

    if( ( header & 1 ) == 0 )
      return objects.get( header >> 1 );

    Object[] trait;

    if( ( header & 2 ) == 0 )
      trait = traits.get( header >> 2 );
    else
    {
      // After the inline bit, bit value 2 marks inline traits, 4 externalizable, 8 dynamic, and
      // header >> 4 counts the sealed names. For header 0x23 that gives inline traits, neither
      // flag, and 35 >> 4 = 2 names.
      String[] names = new String[ ( header & 4 ) == 0 ? header >> 4 : 0 ];
      // Each trait is kept as class name, sealed names, externalizable flag and dynamic flag, the
      // order the casts below read it in. On the wire the class name comes before the names.
      trait = new Object[]{ readString(), names, ( header & 4 ) != 0, ( header & 8 ) != 0 };

      for( int i = 0; i < names.length; i++ )
        names[ i ] = readString();

      traits.add( trait );
    }

    String className = (String) trait[ 0 ];

    if( (Boolean) trait[ 2 ] )
    {
      if( !className.equals( "flex.messaging.io.ArrayCollection" ) && !className.equals( "flex.messaging.io.ObjectProxy" ) )
        throw new IOException( "unsupported externalizable type " + className );

      int index = objects.size();
      // A null placeholder keeps the object's slot at the index it holds on the wire. The wrapped
      // value read next takes later slots, then replaces the placeholder, so a reference to the
      // wrapper yields the wrapped array or object.
      objects.add( null );
      IAdaptingType value = readValue();
      objects.set( index, value );
      return value;
    }

    AnonymousObject object = (AnonymousObject) add( className.length() == 0 ? new AnonymousObject() : new NamedObject( className ) );

    for( String name : (String[]) trait[ 1 ] )
      object.properties.put( name, readValue() );

    // Dynamic members follow the sealed ones as name and value pairs, up to an empty name.
    if( (Boolean) trait[ 3 ] )
      for( String name = readString(); name.length() > 0; name = readString() )
        object.properties.put( name, readValue() );

    return object;
  }

  private String readString() throws IOException
  {
    int header = readU29();

    if( ( header & 1 ) == 0 )
      return strings.get( header >> 1 );

    String value = readUTF( in, header >> 1 );

    // The empty string never enters the table, so string indexes count only non-empty strings.
    if( value.length() > 0 )
      strings.add( value );

    return value;
  }

  static String readUTF( DataInputStream in, int length ) throws IOException
  {
    byte[] bytes = new byte[ length ];
    in.readFully( bytes );
    return new String( bytes, "UTF-8" );
  }

  /**
   * Each of up to three bytes gives its low 7 bits and continues while its high bit is set, and a
   * fourth byte gives all 8 bits. Bytes 0x81 0x00 give 1 << 7 | 0 = 128.
   */
  private int readU29() throws IOException
  {
    int value = 0;

    for( int i = 0; i < 3; i++ )
    {
      int b = in.readUnsignedByte();

      if( b < 0x80 )
        return value << 7 | b;

      value = value << 7 | b & 0x7F;
    }

    return value << 8 | in.readUnsignedByte();
  }

  static Document parseXML( String xml ) throws IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // a request's XML may not pull in files or URLs through a DOCTYPE
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      return factory.newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) );
    }
    catch( Exception e )
    {
      throw new IOException( "unable to parse XML value: " + e.getMessage(), e );
    }
  }
}
