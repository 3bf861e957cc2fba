package welmeto.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlUtil
{
  /**
   * The node written out as XML text, without an XML declaration; text is escaped as in a
   * document.
   */
  public static String toString( Node node )
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      StringWriter writer = new StringWriter();
      transformer.transform( new DOMSource( node ), new StreamResult( writer ) );
      return writer.toString();
    }
    catch( TransformerException e )
    {
      throw new RuntimeException( "unable to write XML node " + node.getNodeName(), e );
    }
  }

  /**
   * The content of a text or element node as it stands in the document; empty for no node.
   */
  public static String getElementText( Node node )
  {
    return node == null ? "" : toString( node );
  }
}
