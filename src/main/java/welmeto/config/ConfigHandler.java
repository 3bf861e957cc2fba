package welmeto.config;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.util.log.ILoggingConstants;

/**
 * Base of a configuration section: finds the section's element under the configuration root,
 * and creates it when the document has none, so that a section can always read and edit it.
 */
public abstract class ConfigHandler implements IConfigSection, IConfigConstants, ILoggingConstants
{
  protected Node rootNode;
  protected Node xmlNode;

  /**
   * The name of the section's element.
   */
  public abstract String getSectionWrapperName();

  /**
   * Only the first child element with the section's name counts. Later ones of that name are
   * ignored. When there is none, an empty element is appended to root, so xmlNode is never null
   * afterwards and edits land in root's document.
   */
  public void configure( Node root )
  {
    rootNode = root;
    xmlNode = null;

    // The node type test skips text and comment nodes between the sections.
    for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals( getSectionWrapperName() ) )
      {
        xmlNode = node;
        break;
      }

    if( xmlNode == null )
      xmlNode = root.appendChild( root.getOwnerDocument().createElement( getSectionWrapperName() ) );
  }

  /**
   * Configures the section from an empty configuration, for a server that has no configuration
   * file.
   */
  public void setupDefault()
  {
    try
    {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // configure needs a root inside a document, because it may create the section element there.
      configure( document.appendChild( document.createElement( "welmeto-config" ) ) );
    }
    catch( ParserConfigurationException e )
    {
      // The checked ParserConfigurationException is rethrown unchecked so that callers need no
      // handler.
      throw new RuntimeException( e );
    }
  }

  /**
   * The trimmed text of the first child of the given name, or null when there is none.
   */
  protected static String getChildText( Node parent, String name )
  {
    // This matches by name only, so the first match is taken whatever its node type.
    for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( name ) )
        return node.getTextContent().trim();

    return null;
  }

  /**
   * Removes the section's children of the given name.
   */
  protected void removeChildren( String name )
  {
    for( Node node = xmlNode.getFirstChild(), next; node != null; node = next )
    {
      // The next sibling is read before removing, because a removed node no longer has siblings to
      // step on to.
      next = node.getNextSibling();

      if( node.getNodeName().equals( name ) )
        xmlNode.removeChild( node );
    }
  }

  /**
   * Appends a child element with the given text (none for null) to the section.
   */
  protected Element addChild( String name, String value )
  {
    Element child = (Element) xmlNode.appendChild( xmlNode.getOwnerDocument().createElement( name ) );
    child.setTextContent( value );
    return child;
  }

  public Node getXMLNode()
  {
    return xmlNode;
  }

  public Node getConfigNode()
  {
    return xmlNode;
  }
}
