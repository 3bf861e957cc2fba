/*
 * Reads and edits the client-to-server class mappings stored as classMapping elements with
 * clientClass and serverClass children. It keeps the DOM, the configuration saved through
 * ORBConfig and the live ClassMappingConfig in step. Each write follows the same order: change the
 * DOM, save, then update the live config. update and delete locate their element through findNode.
 * Listing trims the names, flags built-in entries and returns them sorted.
 */
package welmeto.management.configuration.classmapping;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.ClassMappingConfig;
import welmeto.config.ORBConfig;
import welmeto.util.ClassLoaders;

public class ClassMappingConfigurator
{

  public ClassMappingConfig classMappingsConfig = ORBConfig.getClassMappingConfig();
  /**
   * Parent element of the classMapping entries; its children are read and changed in place.
   */
  public Node xmlNode = classMappingsConfig.getConfigNode();

  private static ClassMappingConfigurator singleton;

  private ClassMappingConfigurator(  )
  {
  }

  public static ClassMappingConfigurator getInstance(  )
  {
    // Rebuilt whenever ORBConfig returns a different config object from the one captured, so the
    // returned instance holds the config object current at the time of the call.
    if( singleton == null || singleton.classMappingsConfig != ORBConfig.getClassMappingConfig() )
    {
      singleton = new ClassMappingConfigurator(  );
    }
    return singleton;
  }

  /**
   * Builds one item per classMapping child and trims both class names, so text " a.B " becomes
   * "a.B".
   */
  public ArrayList<ClassMappingItem> getClassMappings(  )
  {

    ArrayList<ClassMappingItem> classMappingItemList = new ArrayList<ClassMappingItem>(  );

    Node xmlChildNode = xmlNode.getFirstChild(  );

    while( xmlChildNode != null )
    {
      if( xmlChildNode.getNodeName(  ).equals( "classMapping" ) )
      {
        Node clientClassElement = null;
        Node serverClassElement = null;
        Node node = xmlChildNode.getFirstChild(  );
        while( node != null )
        {
          if( node.getNodeName(  ).equals( "clientClass" ) )
          {
            clientClassElement = node;
          }
          else if( node.getNodeName(  ).equals( "serverClass" ) )
          {
            serverClassElement = node;
          }
          // Earlier duplicates are overwritten until both elements are set, and then the scan
          // stops.
          if( clientClassElement != null && serverClassElement != null )
          {
            break;
          }
          node = node.getNextSibling(  );
        }
        ClassMappingItem classMappingItem = new ClassMappingItem( clientClassElement.getTextContent(  ).trim(  ), serverClassElement.getTextContent(  ).trim(  ) );
        // built-in Flex mappings cannot be edited
        if( classMappingItem.ClientClass.startsWith( "flex." ) )
        {
          classMappingItem.ReadOnly = true;
        }
        classMappingItemList.add( classMappingItem );
      }
      xmlChildNode = xmlChildNode.getNextSibling(  );
    }
    // Sorted by ClassMappingItemComparator, not kept in document order.
    Collections.sort( classMappingItemList, new ClassMappingItemComparator() );
    // Example: client classes "b", "flex.x" and "a" come back as "a", "b", "flex.x", because the
    // flex. entry is read-only and read-only entries sort last.
    return classMappingItemList;
  }

  /**
   * Validates first, then appends a new element after the existing ones, saves, and registers the
   * pair in the live config.
   */
  public ClassMappingItem create( ClassMappingItem classMappingItem )
          throws Exception
  {
    validate( classMappingItem );
    Document doc = xmlNode.getOwnerDocument(  );

    Node xmlClassMappingNode = doc.createElement( "classMapping" );

    Node xmlClientClass = doc.createElement( "clientClass" );
    Node xmlServerClass = doc.createElement( "serverClass" );
    xmlClientClass.setTextContent( classMappingItem.ClientClass );
    xmlServerClass.setTextContent( classMappingItem.ServerClass );

    xmlClassMappingNode.appendChild( xmlClientClass );
    xmlClassMappingNode.appendChild( xmlServerClass );

    xmlNode.appendChild( xmlClassMappingNode );

    // If saving throws, the DOM already holds the element but the live config is never told about
    // it.
    ORBConfig.getORBConfig(  ).saveConfig(  );
    classMappingsConfig.configureMapping( classMappingItem.ClientClass, classMappingItem.ServerClass );
    return classMappingItem;
  }

  /**
   * Finding the old element comes before validation, so an unknown mapping is reported first; the
   * element's children are then overwritten in place.
   */
  public void update( ClassMappingItem classMappingItem, ClassMappingItem newClassMappingItem )
          throws Exception
  {
    Node classMappingNode = findNode( classMappingItem );

    validate( newClassMappingItem );

    Node classMappingElements = classMappingNode.getFirstChild(  );
    while( classMappingElements != null )
    {
      if( classMappingElements.getNodeName(  ).equals( "clientClass" ) )
      {
        classMappingElements.setTextContent( newClassMappingItem.ClientClass );
      }
      else if( classMappingElements.getNodeName(  ).equals( "serverClass" ) )
      {
        classMappingElements.setTextContent( newClassMappingItem.ServerClass );
      }
      classMappingElements = classMappingElements.getNextSibling(  );
    }
    ORBConfig.getORBConfig(  ).saveConfig(  );
    // The old pair is unregistered using the caller's old values before the new pair is
    // registered.
    classMappingsConfig.removeMapping( classMappingItem.ClientClass, classMappingItem.ServerClass );
    classMappingsConfig.configureMapping( newClassMappingItem.ClientClass, newClassMappingItem.ServerClass );
  }

  /**
   * Only the server class must load; the client class only has to be non-empty, so any name is
   * accepted there.
   */
  private void validate( ClassMappingItem newClassMappingItem )
          throws Exception
  {
    if( newClassMappingItem.ServerClass.equals( "" ) )
    {
      throw new Exception( "Server class not defined" );
    }
    if( newClassMappingItem.ClientClass.equals( "" ) )
    {
      throw new Exception( "Client class not defined" );
    }
    try
    {
      // A null result throws inside the try and is rewrapped by the catch, so callers always see
      // "not found" with the cause attached.
      if( ClassLoaders.loadClass( newClassMappingItem.ServerClass ) == null )
      {
        throw new Exception( "Unable to load server type " + newClassMappingItem.ServerClass );
      }
    }
    catch( Exception e )
    {
      throw new Exception( "Server type " + newClassMappingItem.ServerClass + " not found", e );
    }
  }

  /**
   * An unmatched item throws from findNode before the DOM, the saved configuration or the live
   * config change.
   */
  public void delete( ClassMappingItem classMappingItem )
          throws Exception
  {
    Node classMappingMode = findNode( classMappingItem );
    xmlNode.removeChild( classMappingMode );
    ORBConfig.getORBConfig(  ).saveConfig(  );
    classMappingsConfig.removeMapping( classMappingItem.ClientClass, classMappingItem.ServerClass );
  }

  /**
   * Returns the first element child whose trimmed clientClass and serverClass texts equal the
   * item's untrimmed fields; non-element children are skipped.
   */
  private Node findNode( ClassMappingItem classMappingItem )
          throws Exception
  {
    Node classMappingNode = null;
    Node node = xmlNode.getFirstChild(  );
    Node classNode;
    Node clientClassNode, serverClassNode;
    while( node != null )
    {
      if( node.getNodeType(  ) != Node.ELEMENT_NODE )
      {
      }
      else
      {
        classMappingNode = node;
        clientClassNode = null;
        serverClassNode = null;
        classNode = classMappingNode.getFirstChild(  );
        while( classNode != null )
        {
          if( classNode.getNodeName(  ).equals( "clientClass" ) )
          {
            clientClassNode = classNode;
          }
          else if( classNode.getNodeName(  ).equals( "serverClass" ) )
          {
            serverClassNode = classNode;
          }
          if( clientClassNode != null && serverClassNode != null )
          {
            break;
          }
          classNode = classNode.getNextSibling(  );
        }
        if( clientClassNode.getTextContent(  ).trim(  ).equals( classMappingItem.ClientClass )
                && serverClassNode.getTextContent(  ).trim(  ).equals( classMappingItem.ServerClass ) )
        {
          return classMappingNode;
        }
      }
      node = node.getNextSibling(  );
    }
    // Reached only when no element matched.
    throw new Exception( "Class mapping between '" + classMappingItem.ClientClass + "' and '" + classMappingItem.ServerClass + "' not found" );
  }
}
