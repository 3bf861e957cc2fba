/*
 * Encodes AMF requests byte by byte into a shared buffer, wraps them in a proxy HttpServletRequest
 * and checks what ProtocolRegistry.buildMessage decodes: an AMF0 call with a Credentials header
 * and an object reference, an AMF3 RemotingMessage adapted to the mapped Call class, and the
 * refusal of input it cannot read. JUnit makes a new instance per test, so each test starts from
 * an empty buffer.
 */
package welmeto.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import welmeto.config.ClassMappingConfig;
import welmeto.message.Message;
import welmeto.reader.ArrayType;
import welmeto.reader.NamedObject;
import welmeto.reader.StringType;
import welmeto.types.IAdaptingType;
import welmeto.writer.AMF3Formatter;

public class ProtocolRegistryTest
{
  /**
   * What a Flex RemotingMessage is adapted to here, in place of the v3types class.
   */
  public static class Call
  {
    private String operation;
    public Hashtable headers;
    IAdaptingType body;

    /**
     * Taking IAdaptingType leaves the body as the reader's wrapper, which the AMF3 test casts to
     * ArrayType.
     */
    public void setBody( IAdaptingType body )
    {
      this.body = body;
    }
  }

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream( bytes );

  /**
   * AMF0 short string: a two-byte length, then writeBytes keeps only the low byte of each char, so
   * the length is right only for ASCII; "/1" writes 00 02 and then two bytes.
   */
  private void utf( String value ) throws IOException
  {
    out.writeShort( value.length() );
    out.writeBytes( value );
  }

  /**
   * Inline AMF3 string: low bit 1 marks an inline value rather than a reference, with the length
   * in the bits above it, and one byte holds lengths up to 63 only; 39 chars give 39 << 1 | 1 =
   * 79.
   */
  private void amf3String( String value ) throws IOException
  {
    out.writeByte( value.length() << 1 | 1 );
    out.writeBytes( value );
  }

  /**
   * Every method but getContentType returns a stream over the same ByteArrayInputStream, so each
   * read continues where the last one stopped.
   */
  static HttpServletRequest request( final String contentType, byte[] body )
  {
    final ByteArrayInputStream in = new ByteArrayInputStream( body );

    return (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class[]{ HttpServletRequest.class }, new InvocationHandler()
    {
      public Object invoke( Object proxy, Method method, Object[] args )
      {
        if( method.getName().equals( "getContentType" ) )
          return contentType;

        return new ServletInputStream()
        {
          public int read()
          {
            return in.read();
          }

          public boolean isFinished()
          {
            return in.available() == 0;
          }

          public boolean isReady()
          {
            return true;
          }

          public void setReadListener( ReadListener listener )
          {
          }
        };
      }
    } );
  }

  @Test
  public void readsAnAmf0CallWithHeaderAndSharedObject() throws Exception
  {
    out.writeShort( 0 );
    out.writeShort( 1 );
    utf( "Credentials" );
    out.writeByte( 0 );
    out.writeInt( -1 );
    // Marker 3 opens an anonymous object of marker-2 strings; an empty key and then marker 9 close
    // it.
    out.writeByte( 3 );
    utf( "userid" );
    out.writeByte( 2 );
    utf( "bob" );
    utf( "password" );
    out.writeByte( 2 );
    utf( "pw" );
    out.writeShort( 0 );
    out.writeByte( 9 );
    out.writeShort( 1 );
    utf( "com.foo.Svc.echo" );
    utf( "/1" );
    out.writeInt( -1 );
    out.writeByte( 10 );
    out.writeInt( 3 );
    out.writeByte( 2 );
    utf( "hi" );
    out.writeByte( 3 );
    utf( "n" );
    out.writeByte( 0 );
    out.writeDouble( 5 );
    out.writeShort( 0 );
    out.writeByte( 9 );
    // Reference index 1: the assertSame below needs it to be args[1], so the body's array counts
    // as index 0 and that object as 1, and the header's object is not in this table.
    out.writeByte( 7 );
    out.writeShort( 1 );

    Message message = new ProtocolRegistry().buildMessage( request( "application/x-amf", bytes.toByteArray() ) );

    assertEquals( 0, message.getVersion() );
    assertFalse( message.isV3Request() );
    Map credentials = (Map) message.getHeader( "Credentials" ).getValue().adapt( Map.class );
    assertEquals( "bob", credentials.get( "userid" ) );
    assertEquals( "pw", credentials.get( "password" ) );
    assertEquals( "com.foo.Svc.echo", message.getRequestURI() );
    Object[] args = (Object[]) message.getRequestBodyData();
    assertEquals( "hi", ( (StringType) args[ 0 ] ).defaultAdapt() );
    assertSame( args[ 1 ], args[ 2 ] );
    assertEquals( 5.0, ( (Map) ( (IAdaptingType) args[ 1 ] ).defaultAdapt() ).get( "n" ) );
    assertFalse( message.getFormatter() instanceof AMF3Formatter );
  }

  @Test
  public void readsAnAmf3RemotingMessageIntoItsMappedClass() throws Exception
  {
    new ClassMappingConfig().configureMapping( "flex.messaging.messages.RemotingMessage", Call.class.getName() );
    out.writeShort( 3 );
    out.writeShort( 0 );
    out.writeShort( 1 );
    utf( "null" );
    utf( "/1" );
    out.writeInt( -1 );
    out.writeByte( 10 );
    out.writeInt( 1 );
    out.writeByte( 17 );
    out.writeByte( 10 );
    // 51 = 0b110011: inline object, inline traits, not externalizable or dynamic, and 51 >> 4 = 3
    // sealed member names, whose values follow in the same order.
    out.writeByte( 3 << 4 | 3 );
    amf3String( "flex.messaging.messages.RemotingMessage" );
    amf3String( "operation" );
    amf3String( "body" );
    amf3String( "headers" );
    out.writeByte( 6 );
    amf3String( "echo" );
    out.writeByte( 9 );
    out.writeByte( 2 << 1 | 1 );
    out.writeByte( 1 );
    out.writeByte( 6 );
    amf3String( "hi" );
    out.writeByte( 6 );
    // 5 << 1 has the low bit clear, so this is a reference to string 5: after the class name, the
    // three member names and echo, that is hi.
    out.writeByte( 5 << 1 );
    out.writeByte( 10 );
    // 11 = 0b1011: inline, inline traits, dynamic, no sealed members, then an empty class name;
    // the closing empty string ends the dynamic members.
    out.writeByte( 11 );
    out.writeByte( 1 );
    amf3String( "DSId" );
    out.writeByte( 6 );
    amf3String( "abc" );
    out.writeByte( 1 );

    Message message = new ProtocolRegistry().buildMessage( request( "application/x-amf", bytes.toByteArray() ) );

    assertTrue( message.isV3Request() );
    assertTrue( message.getFormatter() instanceof AMF3Formatter );
    NamedObject remoting = (NamedObject) ( (Object[]) message.getRequestBodyData() )[ 0 ];
    assertTrue( remoting.canAdaptTo( Call.class ) );
    Call call = (Call) remoting.defaultAdapt();
    assertEquals( "echo", call.operation );
    assertEquals( "abc", call.headers.get( "DSId" ) );
    Object[] args = ( (ArrayType) call.body ).getArray();
    assertEquals( "hi", ( (IAdaptingType) args[ 1 ] ).defaultAdapt() );
  }

  @Test
  public void refusesWhatItCannotRead() throws Exception
  {
    // Three zero bytes give version 0 but cut off the header count; both cases must end in
    // UnknownRequestFormatException, and any other exception fails the test.
    for( String contentType : new String[]{ "text/plain", "application/x-amf" } )
      try
      {
        new ProtocolRegistry().buildMessage( request( contentType, new byte[]{ 0, 0, 0 } ) );
        fail( contentType );
      }
      catch( UnknownRequestFormatException expected )
      {
      }
  }
}
