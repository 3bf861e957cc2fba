/*
 * Reads and edits the abstract-class mappings stored as abstractClassMapping elements, each with
 * className and mappedClassName children, under one configuration node. It keeps three things in
 * step: the DOM, the configuration written by ORBConfig's saveConfig, and the live
 * AbstractMappingsConfig. create, update and delete each change the DOM first, then save, then
 * register or unregister the pair in the live config. update and delete locate the element through
 * findNode, and create and update check the new item through validate, which requires both classes
 * to load.
 */
package welmeto.management.configuration.abstractclassmapping;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.AbstractMappingsConfig;
import welmeto.config.ORBConfig;
import welmeto.util.ClassLoaders;

public class AbstractClassMappingConfigurator
{

  /**
   * Both fields are read once, when the shared instance is built.
   */
  public AbstractMappingsConfig abstractClassMappingsConfig = ORBConfig.getAbstractMappingsConfig();
  /**
   * The parent element whose children hold the mappings; every listing, insert, lookup and removal
   * here walks or changes its children directly.
   */
  public Node xmlNode = abstractClassMappingsConfig.getConfigNode();

  /**
   * Shared instance handed out by getInstance; the private constructor leaves getInstance as the
   * only way to get one.
   */
  private static AbstractClassMappingConfigurator singleton;

  private AbstractClassMappingConfigurator(  )
  {
  }

  /**
   * Creates the shared instance on the first call, and anew once the configuration is reloaded.
   */
  public static AbstractClassMappingConfigurator getInstance(  )
  {
    // The check is by reference, so any different object returned by ORBConfig, even one with the
    // same content, causes a rebuild that re-reads both fields.
    if( singleton == null || singleton.abstractClassMappingsConfig != ORBConfig.getAbstractMappingsConfig() )
    {
      singleton = new AbstractClassMappingConfigurator(  );
    }
    return singleton;
  }

  /**
   * Lists mappings in document order, one item per abstractClassMapping child; the text is taken
   * as written, without trimming, and a missing className or mappedClassName child leaves that
   * field null.
   */
  public ArrayList<AbstractClassMappingItem> getAbstractClassMappings(  )
  {
    ArrayList<Node> xmlNodeList = new ArrayList<Node>(  );
    // The first pass collects only the elements with that name, so whitespace text and other nodes
    // between them are skipped.
    Node node = xmlNode.getFirstChild(  );
    while( node != null )
    {
      if( node.getNodeName(  ).equals( "abstractClassMapping" ) )
      {
        xmlNodeList.add( node );
      }
      node = node.getNextSibling();
    }
    ArrayList<AbstractClassMappingItem> abstractClassMappingItemList = new ArrayList<AbstractClassMappingItem>(  );
    AbstractClassMappingItem abstractClassMappingItem;
    Node xmlChildNode;
    String className, mappedClassName;
    for( int i = 0; i < xmlNodeList.size(  ); i++ )
    {
      xmlChildNode = xmlNodeList.get( i );
      className = null;
      mappedClassName = null;
      node = xmlChildNode.getFirstChild(  );
      while( node != null )
      {
        if( node.getNodeName(  ).equals( "className" ) )
        {
          className = node.getTextContent(  );
        }
        else if( node.getNodeName(  ).equals( "mappedClassName" ) )
        {
          mappedClassName = node.getTextContent(  );
        }
        // Scanning stops once both values are set, so a duplicate className after both were found
        // is never read.
        if( className != null && mappedClassName != null )
        {
          break;
        }
        node = node.getNextSibling(  );
      }
      abstractClassMappingItem = new AbstractClassMappingItem( className, mappedClassName );
      abstractClassMappingItemList.add( abstractClassMappingItem );
    }
    return abstractClassMappingItemList;
  }

  /**
   * Validation runs before the DOM is touched, so a rejected item leaves the document unchanged;
   * the new element is appended, so it lists after the existing ones.
   */
  public AbstractClassMappingItem create( AbstractClassMappingItem abstractClassMappingItem )
          throws Exception
  {
    validate( abstractClassMappingItem );
    Document doc = xmlNode.getOwnerDocument(  );

    Node xmlAbstractClassMappingNode = doc.createElement( "abstractClassMapping" );

    Node xmlClassName = doc.createElement( "className" );
    Node xmlMappedClassName = doc.createElement( "mappedClassName" );
    xmlClassName.setTextContent( abstractClassMappingItem.ClassName );
    xmlMappedClassName.setTextContent( abstractClassMappingItem.MappedClassName );

    xmlAbstractClassMappingNode.appendChild( xmlClassName );
    xmlAbstractClassMappingNode.appendChild( xmlMappedClassName );

    xmlNode.appendChild( xmlAbstractClassMappingNode );

    // Saves before registering the mapping in the live config; if saving throws, the DOM holds the
    // new element but the live config does not.
    ORBConfig.getORBConfig(  ).saveConfig(  );
    abstractClassMappingsConfig.configureMapping( abstractClassMappingItem.ClassName, abstractClassMappingItem.MappedClassName );
    return abstractClassMappingItem;
  }

  /**
   * The old element is looked up before the new item is validated, so a missing mapping is
   * reported even when the new item is also invalid; the element is then edited in place and keeps
   * its position.
   */
  public void update( AbstractClassMappingItem abstractClassMappingItem, AbstractClassMappingItem newAbstractClassMappingItem )
          throws Exception
  {
    Node abstractClassMappingNode = findNode( abstractClassMappingItem );

    validate( newAbstractClassMappingItem );

    Node node = abstractClassMappingNode.getFirstChild(  );
    while( node != null )
    {
      if( node.getNodeName(  ).equals( "className" ) )
      {
        node.setTextContent( newAbstractClassMappingItem.ClassName );
      }
      else if( node.getNodeName(  ).equals( "mappedClassName" ) )
      {
        node.setTextContent( newAbstractClassMappingItem.MappedClassName );
      }
      node = node.getNextSibling(  );
    }
    ORBConfig.getORBConfig(  ).saveConfig(  );
    // The old pair is unregistered using the caller's old item values, not the text read from the
    // DOM, before the new pair is registered.
    abstractClassMappingsConfig.removeMapping( abstractClassMappingItem.ClassName, abstractClassMappingItem.MappedClassName );
    abstractClassMappingsConfig.configureMapping( newAbstractClassMappingItem.ClassName, newAbstractClassMappingItem.MappedClassName );
  }

  /**
   * The mapped class is checked before the class name, so when both fail to load the error names
   * the mapped class.
   */
  private void validate( AbstractClassMappingItem newAbstractClassMappingItem )
          throws Exception
  {
    if( newAbstractClassMappingItem.ClassName.equals( "" ) )
    {
      throw new Exception( "Class name not defined" );
    }
    if( newAbstractClassMappingItem.MappedClassName.equals( "" ) )
    {
      throw new Exception( "Mapped class name not defined" );
    }
    try
    {
      // A null result throws inside the try, so the catch below rewraps it; either way the caller
      // gets "not found" with the original failure as the cause.
      if( ClassLoaders.loadClass( newAbstractClassMappingItem.MappedClassName ) == null )
      {
        throw new Exception( "Unable to load server type " + newAbstractClassMappingItem.MappedClassName );
      }
    }
    catch( Exception e )
    {
      throw new Exception( "Server type " + newAbstractClassMappingItem.MappedClassName + " not found", e );
    }
    try
    {
      if( ClassLoaders.loadClass( newAbstractClassMappingItem.ClassName ) == null )
      {
        throw new Exception( "Unable to load server type " + newAbstractClassMappingItem.ClassName );
      }
    }
    catch( Exception e )
    {
      throw new Exception( "Server type " + newAbstractClassMappingItem.ClassName + " not found", e );
    }
  }

  public void delete( AbstractClassMappingItem abstractClassMappingItem )
          throws Exception
  {
    Node abstractClassMappingMode = findNode( abstractClassMappingItem );
    xmlNode.removeChild( abstractClassMappingMode );
    ORBConfig.getORBConfig(  ).saveConfig(  );
    abstractClassMappingsConfig.removeMapping( abstractClassMappingItem.ClassName, abstractClassMappingItem.MappedClassName );
  }

  /**
   * Returns the first element child whose trimmed className and mappedClassName texts equal the
   * item's fields, which are not trimmed. For example, text " a.B " matches ClassName "a.B", but
   * ClassName " a.B" matches nothing.
   */
  private Node findNode( AbstractClassMappingItem abstractClassMappingItem )
          throws Exception
  {
    Node abstractClassMappingMode = null;
    Node node = xmlNode.getFirstChild(  );
    Node subnode;
    Node classNameNode, mappedClassNameNode;
    while( node != null )
    {
      // Non-element children, such as whitespace text, are passed over; every element child is
      // compared, whatever its name.
      if( node.getNodeType(  ) != Node.ELEMENT_NODE )
      {
      }
      else
      {
        abstractClassMappingMode = node;
        classNameNode = null;
        mappedClassNameNode = null;
        subnode = abstractClassMappingMode.getFirstChild(  );
        while( subnode != null )
        {
          if( subnode.getNodeName(  ).equals( "className" ) )
          {
            classNameNode = subnode;
          }
          else if( subnode.getNodeName(  ).equals( "mappedClassName" ) )
          {
            mappedClassNameNode = subnode;
          }
          if( classNameNode != null && mappedClassNameNode != null )
          {
            break;
          }
          subnode = subnode.getNextSibling(  );
        }
        if( classNameNode.getTextContent(  ).trim(  ).equals( abstractClassMappingItem.ClassName )
                && mappedClassNameNode.getTextContent(  ).trim(  ).equals( abstractClassMappingItem.MappedClassName ) )
        {
          return abstractClassMappingMode;
        }
      }
      node = node.getNextSibling(  );
    }
    // Reached only when no element matched, so update and delete throw here before changing
    // anything.
    throw new Exception( "Abstract class mapping between '" + abstractClassMappingItem.ClassName + "' and '" + abstractClassMappingItem.MappedClassName + "' not found" );
  }
}
