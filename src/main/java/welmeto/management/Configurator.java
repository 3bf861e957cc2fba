/*
 * Base for configurators that edit one section of the XML configuration: subclasses supply the
 * section through getConfig() and an XPath expression through getEachName(), and the helpers
 * search, append and remove child nodes of that section's DOM node. Entries are matched by exact
 * text content. findNode tries the XPath list, then direct children, then evaluates the name
 * itself as XPath. Changes are written through ORBConfig.saveConfig() only when the save flag is
 * set or save() is called, so several edits can share one write.
 */
package welmeto.management;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welmeto.config.IConfigConstants;
import welmeto.config.IConfigSection;
import welmeto.config.ORBConfig;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public abstract class Configurator<CONF extends IConfigSection, DEF> implements IConfigurator<CONF, DEF>,
                                                                                IConfigConstants, ILoggingConstants
{

  protected abstract CONF getConfig();

  protected abstract String getEachName();

  protected Node getConfigNode()
  {
    return getConfig().getXMLNode();
  }

  protected Configurator()
  {
  }

  protected boolean elementEqual( String name, Node element )
  {
    // Returns false rather than throwing when the name, the node or its text content is null, so
    // list scans can pass items without checking them first.
    return element != null && element.getTextContent() != null && name != null && element.getTextContent().equals( name );
  }

  protected ArrayList<Node> getXMLList( final String name )
  {
    final ArrayList<Node> list = new ArrayList<Node>();
    for( Node node = getConfigNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( name ) ) list.add( node );

    return list;
  }

  protected NodeList getXMLList()
  {
    final XPath xpath = XPathFactory.newInstance().newXPath();
    NodeList list = null;
    try
    {
      // On a malformed expression the error is logged and null is returned, which findNode(String,
      // NodeList) treats as an empty list.
      list = (NodeList) xpath.evaluate( getEachName(), getConfigNode(), XPathConstants.NODESET );
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Cannot get XMLList." );
    }
    return list;
  }

  protected Node findNode( String name, NodeList list )
  {
    if( list != null )
      for( int i = 0; i < list.getLength(); i++ )
      {
        final Node e = list.item( i );
        if( elementEqual( name, e ) )
          return e;
      }
    return null;
  }

  protected Node findNode( String name )
  {
    // Each stage runs only if the previous one found nothing; the last stage treats name as an
    // XPath expression, so a name that is not valid XPath ends in a logged error and null.
    final Node res = findNode( name, getXMLList() );
    if( res != null ) return res;
    final NodeList list = getConfigNode().getChildNodes();

    for( int i = 0; i < list.getLength(); i++ )
      if( elementEqual( name, list.item( i ) ) ) return list.item( i );
    final XPath xpath = XPathFactory.newInstance().newXPath();
    try
    {
      return (Node) xpath.evaluate( name, getConfigNode(), XPathConstants.NODE );
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) ) Log.log( ILoggingConstants.ERROR, String.format("Cannot evaluate node %s", name) );
      return null;
    }
  }

  protected void insertNode( Node element, boolean save ) throws IOException
  {
    final Document doc = getConfigNode().getOwnerDocument();
    // The newline text nodes around the element keep each appended entry on its own line when the
    // document is written out.
    getConfigNode().appendChild( doc.createTextNode( "\n" ) );
    getConfigNode().appendChild( element );
    getConfigNode().appendChild( doc.createTextNode( "\n" ) );
    if( save )
    {
      ORBConfig.getORBConfig().saveConfig();
    }
  }

  protected Node removeNode( String name, boolean save ) throws IOException
  {
    Node node = findNode( name );
    if( node != null )
    {
      // Only the first node findNode returns is removed, and null is returned without saving when
      // no node matches.
      getConfigNode().removeChild( node );
      if( save ) save();
    }
    return node;
  }

  protected void save() throws IOException
  {
    ORBConfig.getORBConfig().saveConfig();
  }

}
