package welmeto.config;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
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

  public void configure( Node root )
  {
    rootNode = root;
    xmlNode = null;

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
      configure( document.appendChild( document.createElement( "welmeto-config" ) ) );
    }
    catch( ParserConfigurationException e )
    {
      throw new RuntimeException( e );
    }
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
