/*
 * Reads AMFX, the XML form of AMF messages, through AMFXReader: one test parses hand-written XML
 * whose string, traits and object references are indexed separately within the header and the
 * body, and one writes a map with AMFXFormatter and MessageWriter and reads it back, checking
 * escaping, nesting, shared references, bytes and dates.
 */
package welmeto.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import welmeto.config.SerializationConfigHandler;
import welmeto.message.Message;
import welmeto.types.IAdaptingType;
import welmeto.writer.AMFXFormatter;
import welmeto.writer.MessageWriter;

public class AMFXReaderTest
{
  private static Message read( String amfx ) throws Exception
  {
    return new AMFXReader().readMessage( new ByteArrayInputStream( amfx.getBytes( "UTF-8" ) ) );
  }

  @Test
  public void referencesToStringsTraitsAndObjectsCountWithinEachHeaderAndBody() throws Exception
  {
    // In the header, string id 2 refers to bob after userid and password, so password reads as
    // bob. In the body the tables restart: traits id 0 is the Point traits, ref id 1 is the first
    // Point after the outer array, traits id 1 is the ArrayCollection traits, string id 1 is y,
    // and ref id 4 must give back the ArrayType held in args[3], as the assertions below expect.
    Message message = read( "<amfx ver=\"3\">"
        + "<header name=\"Credentials\" mustUnderstand=\"false\"><object><traits><string>userid</string><string>password</string></traits>"
        + "<string>bob</string><string id=\"2\"/></object></header>"
        + "<body targetURI=\"svc.Geo.move\" responseURI=\"/2\"><array length=\"5\">"
        + "<object type=\"com.x.Point\"><traits><string>x</string><string>y</string></traits><int>1</int><double>2.5</double></object>"
        + "<object type=\"com.x.Point\"><traits id=\"0\"/><int>-3</int><double>NaN</double></object>"
        + "<ref id=\"1\"/>"
        + "<object type=\"flex.messaging.io.ArrayCollection\"><traits externalizable=\"true\"/><array><string id=\"1\"/><ref id=\"4\"/></array></object>"
        + "<object type=\"flex.messaging.io.ArrayCollection\"><traits id=\"1\"/><array><string>z</string></array></object>"
        + "</array></body></amfx>" );

    Map credentials = (Map) message.getHeader( "Credentials" ).getValue().defaultAdapt();
    assertEquals( "bob", credentials.get( "password" ) );
    assertEquals( "svc.Geo.move", message.getRequestURI() );

    Object[] args = (Object[]) message.getRequestBodyData();
    NamedObject first = (NamedObject) args[ 0 ];
    assertEquals( "com.x.Point", first.getTypeName() );
    assertEquals( 2.5, first.properties.get( "y" ).defaultAdapt() );
    assertEquals( -3, ( (NamedObject) args[ 1 ] ).properties.get( "x" ).defaultAdapt() );
    assertTrue( Double.isNaN( (Double) ( (NamedObject) args[ 1 ] ).properties.get( "y" ).defaultAdapt() ) );
    assertSame( first, args[ 2 ] );

    Object[] collection = ( (ArrayType) args[ 3 ] ).getArray();
    assertEquals( "y", ( (IAdaptingType) collection[ 0 ] ).defaultAdapt() );
    assertSame( args[ 3 ], collection[ 1 ] );
    assertEquals( "z", ( (IAdaptingType) ( (ArrayType) args[ 4 ] ).getArray()[ 0 ] ).defaultAdapt() );
  }

  /**
   * Values after a closed array or collection stay in the object around it.
   */
  @Test
  public void formattedReplyReadsBackWithItsNestingAndReferences() throws Exception
  {
    Object[] shared = { "s" };
    Map<String, Object> value = new LinkedHashMap<String, Object>();
    // CR, LF, angle brackets, ampersand and quote must survive the XML escaping unchanged.
    value.put( "text", "a\r\n<b>&\"" );
    value.put( "empty", new ArrayList<Object>() );
    value.put( "nested", Arrays.asList( Arrays.asList( 1, 2 ), Collections.emptyList(), 3 ) );
    // One array under two keys, so the second is written as a reference and reads back as the same
    // object.
    value.put( "shared", shared );
    value.put( "again", shared );
    value.put( "after", 2.5 );
    value.put( "bytes", new byte[]{ 1, -85 } );
    value.put( "date", new Date( 5 ) );

    AMFXFormatter formatter = new AMFXFormatter();
    // The flag is static; the old value is saved and restored in finally so other tests keep it,
    // while the lists here go out with it off.
    boolean asArrays = SerializationConfigHandler.serializeCollectionsAsArrays();
    SerializationConfigHandler.setSerializeCollectionsAsArrays( false );

    try
    {
      formatter.beginWriteMessage( 0 );
      formatter.beginWriteBodies( 1 );
      // Its first argument is what getRequestURI returns after reading.
      formatter.beginWriteBody( "/1/onResult", "null" );
      MessageWriter.writeValue( value, formatter );
      formatter.endWriteBody();
    }
    finally
    {
      SerializationConfigHandler.setSerializeCollectionsAsArrays( asArrays );
    }

    Message message = new AMFXReader().readMessage( new ByteArrayInputStream( formatter.getBytes() ) );
    assertEquals( "/1/onResult", message.getRequestURI() );
    AnonymousObject object = (AnonymousObject) ( (Object[]) message.getRequestBodyData() )[ 0 ];
    assertSame( object.properties.get( "shared" ), object.properties.get( "again" ) );

    // Lists read back as Object[], empty ones with length 0, and nested lists as nested arrays.
    Map read = (Map) object.defaultAdapt();
    assertEquals( value.keySet(), read.keySet() );
    assertEquals( value.get( "text" ), read.get( "text" ) );
    assertEquals( 0, ( (Object[]) read.get( "empty" ) ).length );
    assertArrayEquals( new Object[]{ new Object[]{ 1, 2 }, new Object[ 0 ], 3 }, (Object[]) read.get( "nested" ) );
    assertEquals( 2.5, read.get( "after" ) );
    assertArrayEquals( (byte[]) value.get( "bytes" ), (byte[]) read.get( "bytes" ) );
    assertEquals( value.get( "date" ), read.get( "date" ) );
  }
}
