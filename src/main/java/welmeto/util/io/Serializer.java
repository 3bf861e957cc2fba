package welmeto.util.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import welmeto.reader.AMF3Reader;
import welmeto.writer.AMF3Formatter;
import welmeto.writer.MessageWriter;

/**
 * The default serializer: a value as AMF3 bytes, read back as plain Java values.
 */
public class Serializer implements ISerializer
{
  public byte[] toBytes( Object object ) throws Exception
  {
    AMF3Formatter formatter = new AMF3Formatter();
    MessageWriter.writeValue( object, formatter );
    return formatter.getBytes();
  }

  public byte[] toBytes( Hashtable headers ) throws Exception
  {
    return toBytes( (Object) headers );
  }

  public Object fromBytes( byte[] bytes ) throws Exception
  {
    return new AMF3Reader( new DataInputStream( new ByteArrayInputStream( bytes ) ) ).readValue().defaultAdapt();
  }

  public String getContentType()
  {
    return "application/x-amf";
  }
}
