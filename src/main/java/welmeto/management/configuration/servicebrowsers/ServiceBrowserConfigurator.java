/*
 * Manages service browser entries and keeps the live IServiceBrowser list held by
 * ServiceBrowsersConfig in step with the serviceBrowser elements of the configuration DOM. Callers
 * get the single instance through getInstance, read definitions with getList, and change them with
 * add, update and remove. Each change edits the DOM and then calls the inherited save. Browsers
 * are identified by class name, and elementEqual supplies that comparison to the base
 * Configurator. Separately, the list of jars excluded from the console is read from the
 * excludeJarsFromConsole ORB property and edited both in memory and in that property's XML node.
 */
package welmeto.management.configuration.servicebrowsers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welmeto.config.ORBServerConfig;
import welmeto.config.ServiceBrowsersConfig;
import welmeto.management.Configurator;
import welmeto.management.ManagementService;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.util.ObjectFactories;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ServiceBrowserConfigurator extends Configurator<ServiceBrowsersConfig, ServiceBrowserDefinition>
{
  /**
   * Element name of each entry under the configuration node; createServiceBrowserNode creates
   * elements with this same name.
   */
  @Override
  protected String getEachName()
  {
    return "serviceBrowser";
  }

  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static ServiceBrowserConfigurator singleton;

  /**
   * Private so that instances come only from getInstance.
   */
  private ServiceBrowserConfigurator()
  {
  }

  public static ServiceBrowserConfigurator getInstance()
  {
    if ( singleton == null )
    {
      singleton = new ServiceBrowserConfigurator();
    }
    return singleton;
  }

  /**
   * The section the base class works on is the ORB server's service browsers config, the same
   * object whose browser list add, update and remove edit.
   */
  @Override
  protected ServiceBrowsersConfig getConfig()
  {
    return ORBServerConfig.getServiceBrowsersConfig();
  }

  /**
   * Lists every .jar in the jar directory with its exclusion flag; returns null when the directory
   * cannot be listed. A jar is excluded when its name is listed as it is (the shipped entries) or
   * lower-cased (as excludeAssembly stores names).
   */
  public List<AssemblyPreferences> getAssembliesPreferences()
  {
    ArrayList excludedJars = (ArrayList) ORBServerConfig.getORBConfig().getProperty( "excludeJarsFromConsole" );

    // File.list returns null when the path is not a directory or cannot be read, which is why null
    // is returned below.
    String[] paths = new File( Paths.getJarPath() ).list();
    if( paths == null )
      return null;

    ArrayList<AssemblyPreferences> deployedJars = new ArrayList<AssemblyPreferences>();
    for( String path : paths )
    {
      // The suffix test is case-sensitive, so a file named App.JAR is not listed.
      if( path.endsWith( ".jar" ) )
      {
        AssemblyPreferences deployedJar = new AssemblyPreferences();
        deployedJar.setAssemblyName( path );
        // For MyLib.jar, an entry of either MyLib.jar or mylib.jar sets the flag.
        deployedJar.setExclude( excludedJars.contains( path ) || excludedJars.contains( path.toLowerCase() ) );
        deployedJars.add( deployedJar );
      }
    }
    return deployedJars;
  }

  /**
   * Adds or removes a jar name in the excludeJarsFromConsole list, changing both the in-memory
   * property list and the value elements of the matching property in the ORB config document. The
   * name is lower-cased first, which is why getAssembliesPreferences also checks the lower-cased
   * file name. Asking for the state the name is already in changes neither the list nor the DOM,
   * but save is still called.
   */
  public void excludeAssembly( String assembly, boolean exclude ) throws IOException
  {
    assembly = assembly.toLowerCase();
    ArrayList excludedJars = (ArrayList) ORBServerConfig.getORBConfig().getProperty( "excludeJarsFromConsole" );

    XPath xpath = XPathFactory.newInstance().newXPath();
    try
    {
      Node propertiesNode = (Node) xpath.evaluate( "./properties", ORBServerConfig.getORBConfig().getConfigDoc().getFirstChild(), XPathConstants.NODE );
      NodeList handlers = propertiesNode.getChildNodes();
      for( int i = 0; i < handlers.getLength(); i++ )
      {
        Node handler = handlers.item( i );
        // Text and other non-element children between the properties are skipped, so only elements
        // are searched for a name child.
        if( handler.getNodeType() != Node.ELEMENT_NODE )
          continue;

        Node name = (Node) xpath.evaluate( "./name", handler, XPathConstants.NODE );

        // found the excludeJarsFromConsole property
        if( name.getTextContent().equals( "excludeJarsFromConsole" ) )
        {
          // The else branch acts only when excluding a name not yet present, so excluding a listed
          // name again leaves everything unchanged.
          if( !exclude && excludedJars.contains( assembly ) )
          {
            excludedJars.remove( assembly );

            // find the value entry for this assembly
            NodeList toRemoveNode = (NodeList) xpath.evaluate( "./value", handler, XPathConstants.NODESET );
            for( int j = 0; j < toRemoveNode.getLength(); j++ )
            {
              // Only the first value element whose text is exactly the lower-cased name is
              // removed.
              if( toRemoveNode.item( j ).getTextContent().equals( assembly ) )
              {
                handler.removeChild( toRemoveNode.item( j ) );
                break;
              }
            }
          }
          else
          {
            if( exclude && !excludedJars.contains( assembly ) )
            {
              excludedJars.add( assembly );
              // Only the in-memory list is sorted; the new value element is still appended at the
              // end of the XML property.
              Collections.sort( excludedJars );

              // add a value entry for this assembly
              Node newAssemblyNode = getConfigNode().getOwnerDocument().createElement( "value" );
              newAssemblyNode.setTextContent( assembly );
              handler.appendChild( newAssemblyNode );
            }
          }
          // Only the first property named excludeJarsFromConsole is processed.
          break;
        }
      }
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "XPath hangs on while processing Web XML." );
      // The XPath failure is logged and rethrown as an unchecked exception, so save is not
      // reached.
      throw new RuntimeException( "Update failed." );
    }
    save();
  }

  /**
   * The class is checked before the XML node is appended, so an invalid class is logged and this
   * call returns without adding it to the DOM, saving or registering it.
   */
  public ServiceBrowserDefinition add( ServiceBrowserDefinition def ) throws Exception
  {
    Object browserObject = ObjectFactories.createServiceObject( def.getServiceBrowserClass() );
    if( !( browserObject instanceof IServiceBrowser ) )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR,
                 "Invalid service browser class. "
                 + "Service browsers must implement the welmeto.management.servicebrowser.IServiceBrowser interface. " +
                 "Class name " + def.getServiceBrowserClass() );
      }
      // The definition is returned unchanged whether or not it was accepted, so the return value
      // does not show which happened.
      return def;
    }
    ( (IServiceBrowser) browserObject ).init( def.getProperties() );
    ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers().add( (IServiceBrowser) browserObject );
    getConfigNode().appendChild( createServiceBrowserNode( def ) );
    save();
    return def;
  }

  /**
   * Builds definitions from the XML entries returned by the inherited getXMLList. Entries without
   * a className child are logged and skipped, so the result can be shorter than the node list.
   * Properties are grouped by their name attribute into lists in document order. A definition with
   * no properties element keeps null properties.
   */
  public List<ServiceBrowserDefinition> getList() throws Exception
  {
    NodeList list = getXMLList();
    List<ServiceBrowserDefinition> res = new ArrayList<ServiceBrowserDefinition>( list.getLength() );
    XPath xpath = XPathFactory.newInstance().newXPath();

    for( int i = 0; i < list.getLength(); i++ )
    {
      Element e = (Element) list.item( i );
      Element eClassName = (Element) xpath.evaluate( "./className", e, XPathConstants.NODE );
      if( eClassName == null )
      {
        if( Log.isLogging( ILoggingConstants.ERROR ) )
        {
          Log.log( ILoggingConstants.ERROR, String.format( "Service browser %s does not contain className section. Ignored", e ) );
        }
      }
      else
      {
        ServiceBrowserDefinition def = new ServiceBrowserDefinition();
        def.setServiceBrowserClass( eClassName.getTextContent() );
        Node propertiesElement = (Node) xpath.evaluate( "properties", e, XPathConstants.NODE );
        if( propertiesElement != null )
        {
          NodeList propertiesElements = (NodeList) xpath.evaluate( "property", propertiesElement, XPathConstants.NODESET );
          Map<String, List<String>> props = new HashMap<String, List<String>>( propertiesElements.getLength() );
          for( int j = 0; j < propertiesElements.getLength(); j++ )
          {
            Element ep = (Element) propertiesElements.item( j );
            String name = ep.getAttribute( "name" );
            // getAttribute returns an empty string for a missing attribute, so the length test is
            // what skips unnamed properties.
            if( name != null && name.length() != 0 )
            {
              // Trimming drops surrounding whitespace, such as the newline createProperties puts
              // inside each property, and skips values that are only whitespace. Example: two
              // property elements named a with texts x and y give a -> [x, y].
              String value = ep.getTextContent().trim();
              if( value != null && value.length() != 0 )
              {
                List<String> old = props.get( name );
                if( old != null )
                {
                  old.add( value );
                }
                else
                {
                  ArrayList<String> data = new ArrayList<String>();
                  data.add( value );
                  props.put( name, data );
                }
              }
            }
          }
          def.setProperties( props );
        }
        res.add( def );
      }
    }
    return res;
  }

  /**
   * Removes the browser from the live ServiceBrowsersConfig list, deletes its XML entry through
   * the inherited removeNode, and drops the first ManagementService browser whose runtime class
   * name equals the definition's class. The break right after list.remove stops the for-each over
   * the list it has just changed, which would otherwise risk a ConcurrentModificationException.
   */
  public void remove( ServiceBrowserDefinition def ) throws Exception
  {
    List browsers = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();
    browsers.remove( ORBServerConfig.getServiceBrowsersConfig().getServiceBrowser( def.getServiceBrowserClass() ) );
    super.removeNode( def.getServiceBrowserClass(), true );
    List<IServiceBrowser> list = ManagementService.getServiceBrowsers();
    for( IServiceBrowser brws : list )
    {
      if( def.getServiceBrowserClass().equals( brws.getClass().getName() ) )
      {
        list.remove( brws );
        break;
      }
    }
  }

  /**
   * Applies newDef to the live browser and to the XML entry found by the class name in def. When
   * the class changes, the new class is instantiated and checked first, and the old browser is
   * then replaced in the live list by the new instance, initialised with the new properties. When
   * the class stays the same, the existing browser is re-initialised. The XML entry's className
   * text is then set, a properties element is created if it is missing, and updateProperties
   * reconciles its children before saving.
   */
  public void update( ServiceBrowserDefinition def, ServiceBrowserDefinition newDef ) throws Exception
  {
    Map<String, List<String>> newProperties = newDef.getProperties();

    // update class and/or properties
    if( !def.getServiceBrowserClass().equals( newDef.getServiceBrowserClass() ) )
    {
      //check new service browser
      Object browserObject;
      try
      {
        browserObject = ObjectFactories.createServiceObject( newDef.getServiceBrowserClass() );
        if( !( browserObject instanceof IServiceBrowser ) )
        {
          // Thrown only to reach the catch below, which reports a failed instantiation and a wrong
          // type with the same message.
          throw new Exception();
        }
      }
      catch( Exception e )
      {
        // Thrown before the live list is touched, so a bad new class leaves the old browser
        // registered.
        throw new RuntimeException( "No suitable service browse with name " + newDef.getServiceBrowserClass() );
      }
      //delete defined service browser
      List browsers = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();
      browsers.remove( ORBServerConfig.getServiceBrowsersConfig().getServiceBrowser( def.getServiceBrowserClass() ) );

      //register new one
      ( (IServiceBrowser) browserObject ).init( newProperties );
      browsers.add( browserObject );
    }
    else
    {
      IServiceBrowser serviceBrowser = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowser( def.getServiceBrowserClass() );
      serviceBrowser.init( newProperties );
    }

    XPath xpath = XPathFactory.newInstance().newXPath();
    // update saved configuration
    Node eupdated = super.findNode( def.getServiceBrowserClass() );
    // A missing XML entry is only logged; the live browser list has already been changed by this
    // point and stays changed.
    if( eupdated == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR, String.format( "Can not found %s. Update ignored.", def ) );
      }
      return;
    }

    Document doc = getConfigNode().getOwnerDocument();
    Node eclass = (Node) xpath.evaluate( "className", eupdated, XPathConstants.NODE );
    eclass.setTextContent( newDef.getServiceBrowserClass() );

    Node eprops = (Node) xpath.evaluate( "properties", eupdated, XPathConstants.NODE );
    if( eprops == null )
    {
      eprops = doc.createElement( "properties" );
      eupdated.appendChild( eprops );
    }
    updateProperties( eprops, newProperties );
    save();
  }

  /**
   * Makes the <property> children match newProperties. A null or empty map removes all of them.
   * Otherwise, for each name, elements whose text is not a wanted value are removed, values
   * already present are kept, and missing ones are appended. Elements whose name is absent from
   * the map are removed, and duplicate values collapse to one.
   */
  private void updateProperties( Node propertiesNode, Map<String, List<String>> newProperties ) throws XPathExpressionException
  {
    Document doc = propertiesNode.getOwnerDocument();

    XPath xPath = XPathFactory.newInstance().newXPath();
    if( newProperties == null || newProperties.size() == 0 )
    {
      NodeList propertyNodes = (NodeList) xPath.evaluate(
              "property",
              propertiesNode, XPathConstants.NODESET );
      for( int i = 0; i < propertyNodes.getLength(); i++ )
      {
        Node propertyNode = propertyNodes.item( i );
        // Any text node directly after the property is removed along with it, so the layout does
        // not gather empty lines.
        Node sibling = propertyNode.getNextSibling();

        // drop the whitespace following the property as well
        if( null != sibling && sibling.getNodeType() == Node.TEXT_NODE )
          propertiesNode.removeChild( sibling );

        propertiesNode.removeChild( propertyNode );
      }
    }
    else
    {
      NodeList staleNodes = (NodeList) xPath.evaluate(
              "property",
              propertiesNode, XPathConstants.NODESET );
      for( int i = 0; i < staleNodes.getLength(); i++ )
      {
        Element staleNode = (Element) staleNodes.item( i );
        // First pass: elements whose name attribute is not a key of the map are removed together
        // with their following text node.
        if( newProperties.containsKey( staleNode.getAttribute( "name" ) ) )
          continue;

        Node sibling = staleNode.getNextSibling();
        if( null != sibling && sibling.getNodeType() == Node.TEXT_NODE )
          propertiesNode.removeChild( sibling );

        propertiesNode.removeChild( staleNode );
      }

      for( Map.Entry<String, List<String>> entry : newProperties.entrySet() )
      {
        String name = entry.getKey();
        // Copied into a set; each matching element takes its text out of the set, and whatever is
        // left still has to be added. Example: existing a=x, a=y, a=y with new a -> [y, z]: x is
        // removed, the first y is kept, the second y finds y already gone and is removed, and z is
        // appended.
        Set<String> values = new HashSet<String>( entry.getValue() );

        // Queried again for each name because earlier iterations removed and appended property
        // elements.
        NodeList propertyNodes = (NodeList) xPath.evaluate(
                "property",
                propertiesNode, XPathConstants.NODESET );
        for( int i = 0; i < propertyNodes.getLength(); i++ )
        {
          Element propertyNode = (Element) propertyNodes.item( i );
          if( !propertyNode.getAttribute( "name" ).equals( name ) )
            continue;

          if( !values.remove( propertyNode.getTextContent() ) )
          {
            Node sibling = propertyNode.getNextSibling();
            if( null != sibling && sibling.getNodeType() == Node.TEXT_NODE )
              propertiesNode.removeChild( sibling );

            propertiesNode.removeChild( propertyNode );
          }
        }

        for( String value : values )
        {
          Element property = doc.createElement( "property" );
          Attr nameAttr = doc.createAttribute( "name" );
          nameAttr.setValue( name );
          property.setAttributeNode( nameAttr );
          property.setTextContent( value );
          // New elements are appended at the end with no whitespace text around them.
          propertiesNode.appendChild( property );
        }
      }
    }
  }

  /**
   * Matches an entry when the text of its className child equals the given name; a missing
   * className child, a null name or an XPath error gives false.
   */
  @Override
  protected boolean elementEqual( String name, Node element )
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    Node n1 = null;
    try
    {
      n1 = (Node) xpath.evaluate( "className", element, XPathConstants.NODE );
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR, String.format( "Unable to find node %s", "className" ) );
      }
    }
    return n1 != null && name != null && name.equals( n1.getTextContent() );
  }

  /**
   * Builds a detached serviceBrowser element holding className and properties children, with
   * newline-and-indent text nodes between them for layout; add appends it to the configuration
   * node.
   */
  private Node createServiceBrowserNode( ServiceBrowserDefinition def )
  {
    Document doc = getConfigNode().getOwnerDocument();
    Node eSrv = doc.createElement( "serviceBrowser" );

    eSrv.appendChild( doc.createTextNode( "\n  " ) );

    Node eClazz = doc.createElement( "className" );
    eClazz.setTextContent( def.getServiceBrowserClass() );
    eSrv.appendChild( doc.createTextNode( "\n  " ) );
    eSrv.appendChild( eClazz );
    eSrv.appendChild( doc.createTextNode( "\n  " ) );
    eSrv.appendChild( createProperties( def ) );

    eSrv.appendChild( doc.createTextNode( "\n  " ) );
    return eSrv;
  }

  /**
   * Emits one property element per value, so a name with two values gives two elements with the
   * same name attribute, which getList reads back into one list. Each element also gets a trailing
   * newline text child inside it, which the trim in getList removes on reading. Null properties
   * give a properties element that holds only whitespace.
   */
  private Node createProperties( ServiceBrowserDefinition def )
  {
    Document doc = getConfigNode().getOwnerDocument();

    Node eProperties = doc.createElement( "properties" );
    if( def.getProperties() != null )
    {
      for( String s : def.getProperties().keySet() )
      {
        List<String> props = def.getProperties().get( s );
        for( String string : props )
        {
          Element eProperty = doc.createElement( "property" );
          Attr nameAttr = doc.createAttribute( "name" );
          nameAttr.setValue( s );
          eProperty.setAttributeNode( nameAttr );
          eProperty.setTextContent( string );
          eProperty.appendChild( doc.createTextNode( "\n  " ) );
          eProperties.appendChild( eProperty );
        }
      }
    }
    eProperties.appendChild( doc.createTextNode( "\n  " ) );
    return eProperties;
  }
}
