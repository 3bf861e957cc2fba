/*
 * Writes a two-body response with each protocol formatter and decodes it again with AMF0Reader,
 * checking references, self-containing maps, cyclic bean getters, a service descriptor, a cluster
 * node and a fault. Further tests check that the serialization and ignore-list sections change
 * what Serializer writes, and that a header table survives a Serializer round trip.
 */
package welmeto.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import welmeto.cluster.NodeInfo;
import welmeto.cluster.NodeStatus;
import welmeto.config.SerializationConfigHandler;
import welmeto.config.SerializationIgnoreListConfig;
import welmeto.exceptions.ServiceException;
import welmeto.inspection.MethodDescriptor;
import welmeto.inspection.ServiceDescriptor;
import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.reader.AMF0Reader;
import welmeto.reader.ArrayType;
import welmeto.types.IAdaptingType;
import welmeto.util.io.Serializer;

public class MessageWriterTest
{
  /**
   * A bean whose getter returns the bean itself, as ServiceDescriptor.getObject does.
   */
  public static class Link
  {
    public String name = "loop";

    public Link getNext()
    {
      return this;
    }
  }

  @Test
  public void replyDecodesBackInTheRequestsEncoding() throws Exception
  {
    // Each formatter writes the same message; the reply's version tells them apart, 0 for AMF0 and
    // 3 for AMF3.
    for( IProtocolFormatter formatter : new IProtocolFormatter[]{ new AMF0Formatter(), new AMF3Formatter() } )
    {
      Map<String, Object> shared = new HashMap<String, Object>();
      shared.put( "n", 7 );
      shared.put( "self", shared );
      ServiceDescriptor descriptor = new ServiceDescriptor();
      MethodDescriptor method = new MethodDescriptor();
      method.setMethodName( "echo" );
      descriptor.addMethod( method );
      NodeInfo node = new NodeInfo( "10.0.0.2", NodeStatus.ONLINE, "welmeto", new HashSet<String>( Arrays.asList( "10.0.0.3" ) ) );

      // Version 0, no headers, and two bodies whose response URIs /1 and /2 prefix the suffixes
      // set below.
      Message message = new Message( 0, new Header[ 0 ], new Body[]{ new Body( "a.B.c", "/1", null ), new Body( "a.B.d", "/2", null ) } );
      message.setResponseBodyData( new Object[]{ node, shared, shared, new Link(), descriptor, new Link() } );
      message.setResponseURI( "/onResult" );
      // Switches to the second body, so the fault and "/onStatus" go to it while the first body
      // keeps its data and "/onResult".
      message.setCurrentBody( 1 );
      message.setResponseBodyData( new ServiceException( "refused", 401 ) );
      message.setResponseURI( "/onStatus" );

      MessageWriter.writeObject( message, formatter );
      // The written bytes are read as a request, so each reply body's URI is its response URI
      // joined to its suffix, e.g. "/1" + "/onResult".
      Message reply = new AMF0Reader().readMessage( new ByteArrayInputStream( formatter.getBytes() ) );

      assertEquals( formatter instanceof AMF3Formatter ? 3 : 0, reply.getVersion() );
      assertEquals( "/1/onResult", reply.getRequestURI() );
      Object[] result = (Object[]) new ArrayType( (Object[]) reply.getRequestBodyData() ).defaultAdapt();
      NodeInfo copy = (NodeInfo) result[ 0 ];
      assertEquals( NodeStatus.ONLINE, copy.getNodeStatus() );
      assertEquals( node.getKnownNodes(), copy.getKnownNodes() );
      assertEquals( 7, ( (Number) ( (Map) result[ 1 ] ).get( "n" ) ).intValue() );
      // Both slots and the map's "self" entry must come back as one object, so references survived
      // the encoding.
      assertSame( result[ 1 ], result[ 2 ] );
      assertSame( result[ 1 ], ( (Map) result[ 1 ] ).get( "self" ) );
      assertEquals( "loop", ( (Link) result[ 3 ] ).name );
      assertEquals( "loop", ( (Link) result[ 5 ] ).name );
      // The descriptor comes back as a map whose "functions" array names the method echo.
      Object[] functions = (Object[]) ( (Map) result[ 4 ] ).get( "functions" );
      assertEquals( "echo", ( (Map) functions[ 0 ] ).get( "name" ) );

      reply.setCurrentBody( 1 );
      assertEquals( "/2/onStatus", reply.getRequestURI() );
      // The ServiceException is written as a status map carrying its code 401 and its description.
      Map fault = (Map) ( (IAdaptingType) reply.getRequestBodyData() ).defaultAdapt();
      assertEquals( 401, ( (Number) fault.get( "code" ) ).intValue() );
      assertEquals( "refused", fault.get( "description" ) );
    }
  }

  @Test
  public void serializationSectionsShapeTheReply() throws Exception
  {
    String xml = "<welmeto-config><serialization><legacyCollectionSerialization>yes</legacyCollectionSerialization></serialization>" +
                 "<serializationIgnoreList><className>java.lang.Thread</className></serializationIgnoreList></welmeto-config>";
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
    new SerializationConfigHandler().configure( root );
    new SerializationIgnoreListConfig().configure( root );
    List<String> list = Arrays.asList( "a", "b" );

    try
    {
      // With legacyCollectionSerialization on, the list goes out tagged as
      // flex.messaging.io.ArrayCollection yet reads back as an Object[]; java.lang.Thread is in
      // the ignore list, so the thread reads back as null.
      byte[] bytes = new Serializer().toBytes( new Object[]{ list, list, Thread.currentThread() } );
      Object[] copy = (Object[]) new Serializer().fromBytes( bytes );

      assertTrue( new String( bytes, "UTF-8" ).contains( "flex.messaging.io.ArrayCollection" ) );
      assertArrayEquals( new Object[]{ "a", "b" }, (Object[]) copy[ 0 ] );
      // The list appears twice, and both slots must read back as the same array.
      assertSame( copy[ 0 ], copy[ 1 ] );
      assertNull( copy[ 2 ] );
    }
    finally
    {
      // Runs in finally so it happens even after a failed assertion; the test relies on these
      // constructors undoing the two sections configured above.
      new SerializationConfigHandler();
      new SerializationIgnoreListConfig();
    }
  }

  @Test
  public void serializerRoundTripsHeadersAsAmf3() throws Exception
  {
    Hashtable<String, Object> headers = new Hashtable<String, Object>();
    headers.put( "DSSubtopic", "news" );
    headers.put( "bytes", new byte[]{ 1, 2 } );
    Serializer serializer = new Serializer();

    // A Hashtable holding a String and a byte[] must come back as a Map whose byte array keeps its
    // type and contents.
    Map copy = (Map) serializer.fromBytes( serializer.toBytes( headers ) );

    assertEquals( "news", copy.get( "DSSubtopic" ) );
    assertArrayEquals( new byte[]{ 1, 2 }, (byte[]) copy.get( "bytes" ) );
  }
}
