/*
 * Parses a binary AMF request in one pass over a DataInputStream. The envelope loops read each
 * header and body, and readValue parses its value: it resets the reference list, then recurses
 * through read and readProperties. The stream and the reference list are fields, so an instance
 * must not read two messages at once.
 */
package welmeto.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.protocols.IProtocolReader;
import welmeto.types.IAdaptingType;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.AMF3Formatter;

/**
 * Reads an AMF envelope (version, headers, bodies) and its AMF0 values; a value behind the AMF3
 * switch marker is read by an AMF3Reader. A body whose value is an array carries its elements as
 * an Object[] of request values. A version 3 request is answered in AMF3.
 */
public class AMF0Reader implements IProtocolReader
{
  private DataInputStream in;
  private List<IAdaptingType> references;

  public Message readMessage( InputStream stream ) throws IOException
  {
    in = new DataInputStream( stream );
    int version = in.readUnsignedShort();
    Header[] headers = new Header[ in.readUnsignedShort() ];

    for( int i = 0; i < headers.length; i++ )
    {
      String name = AMF3Reader.readUTF( in, in.readUnsignedShort() );
      boolean mustUnderstand = in.readUnsignedByte() != 0;
      // The 4-byte length of the value is read and ignored; the value is parsed by its markers
      // instead, as it is for bodies below.
      in.readInt();
      headers[ i ] = new Header( name, mustUnderstand, readValue() );
    }

    Body[] bodies = new Body[ in.readUnsignedShort() ];

    for( int i = 0; i < bodies.length; i++ )
    {
      String target = AMF3Reader.readUTF( in, in.readUnsignedShort() );
      String response = AMF3Reader.readUTF( in, in.readUnsignedShort() );
      in.readInt();
      IAdaptingType value = readValue();
      bodies[ i ] = new Body( target, response, value instanceof ArrayType ? ( (ArrayType) value ).getArray() : value );
    }

    Message message = new Message( version, headers, bodies );
    message.setFormatter( version == 3 ? new AMF3Formatter() : new AMF0Formatter() );
    return message;
  }

  /**
   * Reads one header or body value; references do not reach across values.
   */
  private IAdaptingType readValue() throws IOException
  {
    references = new ArrayList<IAdaptingType>();
    return read();
  }

  private IAdaptingType read() throws IOException
  {
    int marker = in.readUnsignedByte();

    switch( marker )
    {
      case 0:
        return new ConcreteObject( in.readDouble() );
      case 1:
        return new ConcreteObject( in.readUnsignedByte() != 0 );
      case 2:
        return new StringType( AMF3Reader.readUTF( in, in.readUnsignedShort() ) );
      case 3:
        return readProperties( new AnonymousObject() );
      case 5:
      case 6:
        return new ConcreteObject( null );
      case 7:
        // A reference indexes the objects and arrays read so far in this header or body, in the
        // order readProperties and the strict array case added them.
        return references.get( in.readUnsignedShort() );
      case 8:
        // The 4-byte entry count is skipped. The entries end with an empty name, as an object's
        // do, so readProperties reads them as properties.
        in.readInt();
        return readProperties( new AnonymousObject() );
      case 10:
        ArrayType array = new ArrayType( new Object[ in.readInt() ] );
        // The array joins the references before its elements are read, so an element that refers
        // back to it gets this same ArrayType.
        references.add( array );

        for( int i = 0; i < array.getArray().length; i++ )
          array.getArray()[ i ] = read();

        return array;
      case 11:
        Date date = new Date( (long) in.readDouble() );
        // The date is the double's milliseconds since the epoch, truncated to long; the 2-byte
        // time zone after it is skipped.
        in.readShort();
        return new ConcreteObject( date );
      case 12:
        return new StringType( AMF3Reader.readUTF( in, in.readInt() ) );
      case 15:
        return new ConcreteObject( AMF3Reader.parseXML( AMF3Reader.readUTF( in, in.readInt() ) ) );
      case 16:
        return readProperties( new NamedObject( AMF3Reader.readUTF( in, in.readUnsignedShort() ) ) );
      case 17:
        // A new AMF3Reader for each switch starts its string, object and trait tables empty, so
        // AMF3 references never reach into another switched value.
        return new AMF3Reader( in ).readValue();
      default:
        throw new IOException( "unknown AMF0 type " + marker );
    }
  }

  private AnonymousObject readProperties( AnonymousObject object ) throws IOException
  {
    // Registered before its properties are read, so a nested reference can point back to this
    // object.
    references.add( object );

    while( true )
    {
      String name = AMF3Reader.readUTF( in, in.readUnsignedShort() );

      if( name.length() == 0 )
      {
        // An empty name ends the properties; the marker byte after it is read and not checked.
        in.readUnsignedByte();
        return object;
      }

      object.properties.put( name, read() );
    }
  }
}
