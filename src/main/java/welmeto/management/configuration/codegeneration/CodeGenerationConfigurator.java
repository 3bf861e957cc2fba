/*
 * Edits the code-generation section of the server's XML configuration and mirrors each change into
 * the in-memory CodegenConfig: Java-to-ActionScript type mappings under types/java-to-as, code
 * generation formats under formats, and two flashBuilder flags. Most mutators locate or build a
 * DOM node under getConfigNode, call save, then update CodegenConfig, so a failed save leaves
 * memory as it was. Lookups walk direct children by element name, while getNode evaluates an XPath
 * relative to the config node. getCodeGenerationSettings reads only CodegenConfig and returns a
 * snapshot of it.
 */
package welmeto.management.configuration.codegeneration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.CodegenConfig;
import welmeto.config.ORBServerConfig;
import welmeto.exceptions.ServiceException;
import welmeto.management.Configurator;
import welmeto.management.ManagementService;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.util.ClassLoaders;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class CodeGenerationConfigurator extends Configurator<CodegenConfig, String>
{
  private static CodeGenerationConfigurator singleton;

  private CodeGenerationConfigurator()
  {
  }

  @Override
  protected CodegenConfig getConfig()
  {
    return ORBServerConfig.getORBConfig().getCodegenConfig();
  }

  /**
   * Singleton method
   */
  public static CodeGenerationConfigurator getInstance()
  {
    if (singleton == null)
      singleton = new CodeGenerationConfigurator();

    return singleton;
  }

  /**
   * Returns the names of the service browsers registered with ManagementService, in the order they
   * are returned.
   */
  public List<String> getServiceBrowserNames()
  {
    List<IServiceBrowser> browsers = ManagementService.getServiceBrowsers();
    ArrayList<String> list = new ArrayList<String>( browsers.size() );
    for( IServiceBrowser serviceBrowser : browsers )
    {
      list.add( serviceBrowser.getName() );
    }
    return list;
  }

  /**
   * Returns null when the section is missing, which lookupNode checks before iterating.
   */
  private ArrayList<Node> getNodeTypeList(String nodeKey)
  {
    Node java2as = getTypeNode( nodeKey );
    if (java2as == null)
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "java2as section not found" );

      return null;
    }

    ArrayList<Node> nodeTypeList = new ArrayList<Node>();

    for( Node node = java2as.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if( node.getNodeName().equals( "type" ) )
        nodeTypeList.add( node );
    }

    return nodeTypeList;
  }

  /**
   * Two-level search: the first child named types, then its first child named nodeKey. A missing
   * types element is logged and yields null; a missing nodeKey child yields null without a log
   * entry.
   */
  private Node getTypeNode( String nodeKey )
  {
    Node typeNode = null;
    for( Node node = getConfigNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "types" ) )
      {
        typeNode = node;
        break;
      }

    if( typeNode == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "types section not found" );

      return null;
    }

    for( Node node = typeNode.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( nodeKey ) )
        return node;

    return null;
  }

  /**
   * Returns the first type element whose keyTag attribute equals key and which also has an as
   * attribute; e.g. keyTag "java" and key "java.util.Date" match <type java="java.util.Date"
   * as="Date"/>. Because a Java type may have several entries, update and delete act only on this
   * first match.
   */
  private Node lookupNode(String nodeKey, String keyTag, String key)
  {
    Node res = null;
    ArrayList<Node> list = getNodeTypeList( nodeKey );
    if (list != null)
    {
      for (Node node : list)
      {
        // Guards the cast to Element below.
        if( node.getNodeType() != Node.ELEMENT_NODE )
          continue;

        Element element = (Element) node;

        Attr kAttr = element.getAttributeNode( keyTag );
        Attr asAttr = element.getAttributeNode( "as" );

        if( kAttr != null && asAttr != null && kAttr.getValue().equals( key ) )
        {
          res = element;
          break;
        }
      }
    }
    return res;
  }

  public CodeGenerationSettings getCodeGenerationSettings() throws ServiceException
  {
    CodeGenerationSettings res = new CodeGenerationSettings();
    CodegenConfig config = getConfig();
    Map<Class, String> javaToAsTypes = config.getJavaToAsTypes();
    // Each map key is a Class; its canonical name becomes NetType in the returned mapping.
    res.NetToAsTypes = new ArrayList<ActionScriptMapping>( javaToAsTypes.size() );
    for( Map.Entry<Class, String> javaToAs : javaToAsTypes.entrySet() )
      res.NetToAsTypes.add( new ActionScriptMapping( javaToAs.getKey().getCanonicalName(), javaToAs.getValue() ) );

    Map<Class, String> javaToSlTypes = config.getJavaToSlTypes();
    res.NetToSlTypes = new ArrayList<SilverLightMapping>( javaToSlTypes.size() );
    for( Map.Entry<Class, String> javaToSl : javaToSlTypes.entrySet() )
      res.NetToSlTypes.add( new SilverLightMapping( javaToSl.getKey().getCanonicalName(), javaToSl.getValue() ) );

    res.CreateDynamicDestinations = config.isInspectAllClassesForFlashBuilder();
    res.EnableWelmeToAuthentication = config.isEnableWelmeToAuthenticationForFlashBuilder();

    return res;
  }

  /**
   * Returns null both when the expression is invalid, after logging it, and when nothing matches.
   */
  private Node getNode( String expression )
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    try
    {
      return (Node) xpath.evaluate( expression, getConfigNode(), XPathConstants.NODE );
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
    }

    return null;
  }

  public boolean enableDynamicDestinations( boolean enable ) throws IOException
  {
    // Unlike the other mutators, the in-memory flag is set before the XML is written. It therefore
    // keeps the new value even if the flashBuilder/inspectAllClasses element is absent or save
    // fails.
    getConfig().setInspectAllClassesForFlashBuilder( enable );

    Node inspectAllClassesNode = getNode( "flashBuilder/inspectAllClasses" );

    inspectAllClassesNode.setTextContent( enable ? "true" : "false" );

    save();

    // Runs after the flag and the file are updated, so the dynamic service is configured with the
    // new value.
    ORBServerConfig.getORBConfig().configureFlexDynamicService();

    return true;
  }

  public boolean enableWelmeToAuthentication( boolean enable ) throws IOException
  {
    // Same order as enableDynamicDestinations: memory first, then XML, then save. No service is
    // reconfigured here.
    getConfig().setEnableWelmeToAuthenticationForFlashBuilder( enable );

    Node enableWelmeToAuthenticationNode = getNode( "flashBuilder/enableWelmeToAuthentication" );

    enableWelmeToAuthenticationNode.setTextContent( enable ? "true" : "false" );

    save();

    return true;
  }

  private Node getCodegenFormatsNode()
  {
    for( Node node = getConfigNode().getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if( node.getNodeName().equals( "formats" ) )
      {

        return node;
      }
    }
    return null;
  }


  private ArrayList<Node> getListCodegenFormats()
  {
    Node formats = getCodegenFormatsNode();
    if( formats == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "formats section not found" );

      return null;
    }

    ArrayList<Node> list = new ArrayList<Node>();

    for( Node node = formats.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if( node.getNodeName().equals( "codegenformat" ) )
        list.add( node );
    }

    return list;
  }

  /**
   * Compares the id attribute as text against String.valueOf(id), so an attribute "07" does not
   * match id 7.
   */
  private Node lookupFormatNode( int id )
  {
    ArrayList<Node> list = getListCodegenFormats();
    for( Node node : list )
    {
      if( node.getNodeType() != Node.ELEMENT_NODE )
        continue;

      Element element = (Element) node;

      Attr attr = element.getAttributeNode( "id" );

      if( attr == null )
        continue;

      if( attr != null && attr.getValue().equals( String.valueOf( id ) ) )
        return element;
    }

    return null;
  }

  /**
   * Returns the largest numeric id plus one; e.g. ids 1, 4 and 2 give 5, and no formats give 1.
   * Elements without an id are skipped, and a non-numeric id throws NumberFormatException.
   */
  private int calculateNextId()
  {
    int res = 0;

    ArrayList<Node> list = getListCodegenFormats();

    for( Node node : list )
    {
      if( node.getNodeType() != Node.ELEMENT_NODE )
        continue;

      Element element = (Element) node;

      Attr attr = element.getAttributeNode( "id" );
      if( attr == null )
        continue;
      int k = Integer.parseInt( attr.getValue() );
      if( k > res )
        res = k;
    }

    return ++res;
  }

  public CodegenFormat addCodegenFormat(CodegenFormat format) throws IOException
  {
    // Any id the caller set on format is overwritten.
    format.setId( calculateNextId() );

    if( lookupFormatNode( format.getId() ) != null )
      throw new RuntimeException( String.format( "format %d already exist", format.getId() ) );

    Document doc = getConfigNode().getOwnerDocument();

    Element node = doc.createElement( "codegenformat" );

    Attr idAttr = doc.createAttribute( "id" );
    idAttr.setValue( "" + format.getId() );
    node.setAttributeNode( idAttr );

    node.setAttribute( "name", format.getName() );
    node.setAttribute( "xslt", format.getXslt() );
    node.setAttribute( "keepFile", format.isKeepFile() ? "true" : "false" );

    // associatedFileName is written only when set, and excludedServiceBrowsers is never written on
    // add.
    if( format.getAssociatedFileName() != null )
      node.setAttribute( "associatedFileName", format.getAssociatedFileName() );

    Node formatsNode = getCodegenFormatsNode();

    formatsNode.appendChild( node );
    // Adds a line break and indentation after the new element in the saved file.
    formatsNode.appendChild( doc.createTextNode( "\n  " ) );

    save();

    // The formats map is keyed by format id.
    getConfig().getServiceFormatsMap().put( format.getId(), format );

    return format;
  }

  public void updateCodegenFormat(CodegenFormat format, CodegenFormat newFormat) throws IOException
  {
    // The element is found by the old format's id. Its id attribute is never rewritten; only name,
    // xslt, keepFile and the two optional attributes change.
    Node updated = lookupFormatNode( format.getId() );
    if( updated == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "format %d not found. Ignored ", format.getId() ) );
      return;
    }

    if( updated.getNodeType() != Node.ELEMENT_NODE )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "format %d not updated. Ignored.", format.getId() ) );

      return;
    }

    Element upd = (Element) updated;

    upd.setAttribute( "name", newFormat.getName() );
    upd.setAttribute( "xslt", newFormat.getXslt() );
    upd.setAttribute( "keepFile", newFormat.isKeepFile() ? "true" : "false" );

    // These two attributes follow newFormat: written when it sets them, removed when it does not.
    if( newFormat.getAssociatedFileName() != null )
      upd.setAttribute( "associatedFileName", newFormat.getAssociatedFileName() );
    else
      upd.removeAttribute( "associatedFileName" );
    if( newFormat.getExcludedServiceBrowsers() != null )
      upd.setAttribute( "excludedServiceBrowsers", newFormat.getExcludedServiceBrowsers() );
    else
      upd.removeAttribute( "excludedServiceBrowsers" );

    save();

    getConfig().getServiceFormatsMap().put( newFormat.getId(), newFormat );
  }

  public void deleteCodegenFormat(CodegenFormat format) throws IOException
  {
    Node remove = lookupFormatNode( format.getId() );

    if( remove == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "format %d not found. Ignored ", format.getId() ) );
      return;
    }

    Node formatsNode = getCodegenFormatsNode();

    // Only the element is removed; the whitespace text node that followed it stays in the
    // document.
    formatsNode.removeChild( remove );

    save();

    // Boxing to Integer makes remove look up the key object rather than treat the id as a list
    // index.
    getConfig().getServiceFormatsMap().remove( Integer.valueOf( format.getId() ) );
  }

  public ActionScriptMapping addNetToASType( String javaType, String asType ) throws IOException
  {
    Document doc = getConfigNode().getOwnerDocument();
    Node java2as = getTypeNode( "java-to-as" );

    // A java type may have several entries, so uniqueness is checked by the java type/as type pair.
    if( java2as != null )
    {
      for( Node node = java2as.getFirstChild(); node != null; node = node.getNextSibling() )
      {
        if( node.getNodeName().equals( "type" ) )
        {
          String asTypeExisting = ( (Element) node ).getAttribute( "as" );
          String javaTypeExisting = ( (Element) node ).getAttribute( "java" );
          if( asTypeExisting.equals( asType ) && javaTypeExisting.equals( javaType ) )
            throw new RuntimeException( "Mapping already exists." );
        }
      }
    }
    else
    {
      // Creates the java-to-as section under types when it does not exist yet, so the first
      // mapping can be added.
      java2as = doc.createElement( "java-to-as" );
      getNode( "types" ).appendChild( java2as );
    }

    Element newNode = doc.createElement( "type" );

    Attr javaAttr = doc.createAttribute( "java" );
    javaAttr.setValue( javaType );
    newNode.setAttributeNode( javaAttr );

    Attr asAttr = doc.createAttribute( "as" );
    asAttr.setValue( asType );
    newNode.setAttributeNode( asAttr );

    java2as.appendChild( newNode );
    java2as.appendChild( doc.createTextNode( "\n  " ) );

    save();

    // The in-memory mapping is added only after the file is saved.
    getConfig().addJavaToAsType( javaType, asType );

    return new ActionScriptMapping( javaType, asType );
  }

  public void updateNetToASType( String netType, String newNetType, String newASType ) throws IOException
  {
    // lookupNode only returns elements that have both java and as attributes, so the two
    // getAttributeNode calls below find them.
    Node node = lookupNode("java-to-as", "java", netType );
    if( node == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "node %s not found", netType ) );

      return;
    }

    if( node.getNodeType() != Node.ELEMENT_NODE )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "node %s not updated.", netType ) );

      return;
    }

    Element element = (Element) node;

    Attr javaAttr = element.getAttributeNode( "java" );
    javaAttr.setValue( newNetType );

    Attr asAttr = element.getAttributeNode( "as" );
    asAttr.setValue( newASType );

    save();

    CodegenConfig config = getConfig();
    // The old Java type is removed before the new pair is added, so renaming the Java type leaves
    // no entry under its old name.
    config.removeJavaToAsType( netType );

    config.addJavaToAsType( newNetType, newASType );
  }

  public void deleteNetToASType( String netType ) throws IOException
  {
    Node node = lookupNode("java-to-as", "java", netType );
    if( node == null )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, String.format( "node %s not found", netType ) );
      return;
    }

    // The first matching element is removed from the XML and saved before the in-memory map is
    // touched.
    getTypeNode( "java-to-as" ).removeChild( node );
    save();

    try
    {
      // The in-memory map is keyed by Class, so the name must be loaded first. If the class cannot
      // be loaded, the map is left as it was while the file already lacks the entry.
      Class javaClass = ClassLoaders.loadClass( netType );
      getConfig().getJavaToAsTypes().remove( javaClass );
    }
    catch( ClassNotFoundException ignore )
    {
    }
  }

  public SilverLightMapping addNetToSLType( String netType, String slType )
  {
    throw new RuntimeException( "Not implemented" );
  }

  public void updateNetToSLType( String netType, String newNetType, String newSLType )
  {
    throw new RuntimeException( "Not implemented" );
  }

  public void deleteNetToSLType( String netType )
  {
    throw new RuntimeException( "Not implemented" );
  }

  @Override
  protected String getEachName()
  {
    return null;
  }

  public String add( String def ) throws Exception
  {
    return null;
  }

  public void remove( String def ) throws Exception
  {

  }

  public void update( String def, String newDef ) throws Exception
  {

  }

  public List<String> getList() throws Exception
  {
    return null;
  }
}
