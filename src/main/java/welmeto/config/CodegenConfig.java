/*
 * Reads the "codegenerator" section of a configuration DOM tree into in-memory tables for code
 * generation. These tables hold service and messaging-destination formats keyed by integer id,
 * messaging-application formats with the features they reference, Java-class-to-target-type
 * mappings, data-management type descriptions, a type-name-to-xsltName table and two Flash Builder
 * flags. configure finds the section among the root's direct children, then runs one initializer
 * per table. Type mappings can also be edited later through the add/remove methods. Lookups fall
 * back to superclasses and directly implemented interfaces when a class has no entry of its own.
 * Most malformed entries are logged and skipped instead of raising an exception.
 */
package welmeto.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welmeto.data.management.codegen.DataManagementInfo;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.codegen.MessagingCodegenFeature;
import welmeto.management.codegen.MessagingCodegenFormat;
import welmeto.util.ClassLoaders;
import welmeto.util.ObjectFactories;
import welmeto.util.codegen.IWelmeToXsltExtensionFactory;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * configure runs the inherited configure first and then stores its own section element, or null,
 * in the inherited xmlNode field.
 */
public class CodegenConfig extends ConfigHandler
{
  /**
   * Attribute names read from codegenformat and codegenFeature elements by initializeFormat and
   * fillApplicationFeatures.
   */
  private static final String ID = "id";
  private static final String NAME = "name";
  private static final String KEEP_FILE = "keepFile";
  private static final String XSLT = "xslt";
  private static final String ASSOCIATED_FILE_ELEMENT = "associatedFileName";
  private static final String EXCLUDED_SERVICE_BROWSERS = "excludedServiceBrowsers";
  private static final String EXTENSION = "xsltExtension";
  private static final String DESCRIPTION = "description";

  /**
   * Keyed by the parsed format id. When two formats share an id, the first one read is kept and
   * each later one is logged and dropped.
   */
  private HashMap<Integer,CodegenFormat> serviceFormats = new HashMap<Integer, CodegenFormat>();

  private HashMap<Integer,CodegenFormat> messagingDestinationFormats = new HashMap<Integer,CodegenFormat>();
  private HashMap<Integer,MessagingCodegenFormat> messagingApplicationFormats = new HashMap<Integer, MessagingCodegenFormat>();
  /**
   * Features declared under messagingApplications/features, keyed by id. Formats receive these
   * same objects, so a feature that several formats list is one shared instance.
   */
  private HashMap<Integer,MessagingCodegenFeature> messagingApplicationFeatures = new HashMap<Integer, MessagingCodegenFeature>();

  /**
   * These names are used in two places: as child element names inside dataManagement entries and
   * as attribute names on the elements of the types section.
   */
  private static final String JAVA = "java";
  private static final String AS = "as";
  private static final String SL = "sl";

  /**
   * Class does not override equals, so identity keys and equality keys behave the same here.
   * initializeTypes replaces both maps with the Hashtables built by parseTypes whenever a types
   * element exists.
   */
  private Map<Class, String> javaToAsTypes = Collections.synchronizedMap(new IdentityHashMap<Class, String>());
  private Map<Class, String> javaToSlTypes = Collections.synchronizedMap(new IdentityHashMap<Class, String>());
  
  /**
   * Maps a type name to its xsltName. getAttribute yields an empty string rather than null for a
   * missing attribute, so the Hashtable never gets a null. A repeated name overwrites the earlier
   * value.
   */
  private Hashtable<String,String> dataTypesMapping = new Hashtable<String,String>();
  /**
   * Each configure call appends to this list. The getter returns the live list.
   */
  private ArrayList<DataManagementInfo>dataManagementInfoList = new ArrayList<DataManagementInfo>();

  /**
   * These defaults survive only while initializeFlashBuilder has not run. Once it runs, a missing
   * flashBuilder element evaluates to an empty string, which parses to false.
   */
  private boolean inspectAllClassesForFlashBuilder = true;

  private boolean enableWelmeToAuthenticationForFlashBuilder = false;
  
  public CodegenConfig()
  {
  }

  /**
   * The same name configure looks for among the root's direct children.
   */
  public String getSectionWrapperName()
  {
    return "codegenerator";
  }

  /**
   * Returns a new list on each call, in HashMap iteration order rather than document order. Unlike
   * getServiceFormatsMap, edits to this list do not touch the configuration.
   */
  public ArrayList<CodegenFormat> getServiceFormats()
  {
    return new ArrayList<CodegenFormat>( serviceFormats.values() );
  }

  /**
   * Returns the live map, so callers' edits change what getServiceFormat later returns.
   */
  public Map<Integer, CodegenFormat> getServiceFormatsMap()
  {
    return serviceFormats;
  }

  public CodegenFormat getServiceFormat( int id )
  {
    return serviceFormats.get( id );
  }

  public ArrayList<CodegenFormat> getMessagingDestinationFormats()
  {
    return new ArrayList<CodegenFormat>( messagingDestinationFormats.values() );
  }

  public Map<Integer, CodegenFormat> getMessagingDestinationFormatsMap()
  {
    return messagingDestinationFormats;
  }

  public CodegenFormat getMessagingDestinationFormat( int id )
  {
    return messagingDestinationFormats.get( id );
  }

  /**
   * Returns the live map, unlike getMessagingDestinationFormats, which copies its values into a
   * new list.
   */
  public Map<Integer, MessagingCodegenFormat> getMessagingApplicationFormats()
  {
    return messagingApplicationFormats;
  }

  public MessagingCodegenFormat getMessagingApplicationFormat( int id )
  {
    return messagingApplicationFormats.get( id );
  }

  public Map<Class, String> getJavaToAsTypes()
  {
    return javaToAsTypes;
  }

  public Map<Class, String> getJavaToSlTypes()
  {
    return javaToSlTypes;
  }

  /**
   * Returns the live list that configure appends to.
   */
  public ArrayList<DataManagementInfo> getDataManagementInfo()
  {
    return dataManagementInfoList;
  }

  public Hashtable<String,String> getDataTypesMapping()
  {
    return dataTypesMapping;
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    Node configElement = null;
    // Only direct children are searched, and the first element named codegenerator wins. Any later
    // one is ignored.
    Node node = root.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( "codegenerator" ) )
      {
        configElement = node;
        break;
      }
      node = node.getNextSibling();
    }

    // When the section is absent, xmlNode becomes null and every table keeps whatever it held
    // before, because none of the initializers run.
    xmlNode = configElement;

    if( configElement != null )
    {
      initializeMessagingDestinationFormat( configElement );
      initializeServiceFormats( configElement );
      initializeTypes( configElement );
      initializeDataManagement( configElement );
      initializeMessagingApplicationFormat( configElement );
      initializeFlashBuilder( configElement );
    }
  }

  private void initializeFlashBuilder( Node configElement )
  {
    // The paths below are relative, so they are evaluated from the codegenerator element.
    XPath xpath = XPathFactory.newInstance().newXPath();

    try
    {
      // evaluate returns the string value of the first match. parseBoolean gives true only for
      // "true", ignoring case, so a missing element or any other text gives false.
      inspectAllClassesForFlashBuilder = Boolean.parseBoolean(xpath.evaluate( "flashBuilder/inspectAllClasses", configElement ));
      enableWelmeToAuthenticationForFlashBuilder = Boolean.parseBoolean(xpath.evaluate( "flashBuilder/enableWelmeToAuthentication", configElement ));
    }
    catch( XPathExpressionException e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to read flash builder integration properties." );
    }
  }

  /**
   * Reads the first dataManagement child in two passes: type descriptions under xsltExtention go
   * into dataManagementInfoList, and name-to-xsltName pairs under dataTypeMapping go into
   * dataTypesMapping.
   */
  private void initializeDataManagement(Node element)
  {
    Node xsltExtentionElement,node,dataManagementElement = null;
    node = element.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( "dataManagement" ) )
      {
        dataManagementElement = node;
        break;
      }
      node = node.getNextSibling();
    }

    String xsltName,javaType, cf, cf2JavaCast, dbType, functionsDataType, parseFunction, as, js, numberConversionFunction, dataReader, defaultValue;
    Boolean nullableType, binaryType, objectType, arrayType;
    if(dataManagementElement != null)
    {
      xsltExtentionElement = null;
      node = dataManagementElement.getFirstChild();
      while( node != null )
      {
        // Unlike the outer search, this loop also requires an element node before comparing names.
        if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals( "xsltExtention" ) )
        {
          xsltExtentionElement = node;
          break;
        }
        node = node.getNextSibling();
      }

      // Returning here also skips the dataTypeMapping pass, so without an xsltExtention element
      // the name table is left unfilled.
      if(xsltExtentionElement == null)
        return;

      Node el;
      Element func;
      Node function = xsltExtentionElement.getFirstChild();
      while( function != null )
      {
        // Every element child of xsltExtention becomes one entry whatever its tag name. Text and
        // comment nodes are skipped.
        if( function.getNodeType() == Node.ELEMENT_NODE )
        {
          func = (Element) function;
          xsltName = func.getAttribute( "xsltName" );
          // A missing attribute reads as an empty string, which parses to false.
          nullableType = Boolean.parseBoolean(func.getAttribute( "nullableType" ));
          binaryType = Boolean.parseBoolean(func.getAttribute( "binaryType" ));
          arrayType = Boolean.parseBoolean(func.getAttribute( "arrayType" ));
          objectType = Boolean.parseBoolean(func.getAttribute( "objectType" ));

          // Reset for each entry so a value from the previous entry does not carry over when this
          // one lacks that child.
          dataReader = null;
          cf = null;
          cf2JavaCast = null;
          javaType = null;
          dbType = null;
          functionsDataType = null;
          parseFunction = null;
          as = null;
          js = null;
          numberConversionFunction = null;
          defaultValue = null;
          node = func.getFirstChild();
          // Unknown children are ignored. A repeated child overwrites the earlier value, and an
          // absent one stays null. Text is trimmed, so surrounding whitespace and line breaks in
          // the XML are dropped.
          while( node != null )
          {
            if( node.getNodeName().equals("dataReader") )
            {
              dataReader = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("cf") )
            {
              cf = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("cf2JavaCast") )
            {
              cf2JavaCast = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals( JAVA ) )
            {
              javaType = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("dbType") )
            {
              dbType = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("functionsDataType") )
            {
              functionsDataType = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("parseFunction") )
            {
              parseFunction = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals(AS) )
            {
              as = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("js") )
            {
              js = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("numberConversionFunction") )
            {
              numberConversionFunction = node.getTextContent().trim();
            }
            else if( node.getNodeName().equals("defaultValue") )
            {
              defaultValue = node.getTextContent().trim();
            }

            node = node.getNextSibling();
          }

          // Arguments are positional and most are Strings, so reordering them here would silently
          // swap values with no compile error.
          dataManagementInfoList.add(new DataManagementInfo(xsltName, dataReader, javaType, cf, cf2JavaCast, dbType, as, js, functionsDataType, defaultValue, parseFunction, numberConversionFunction,
                                                            nullableType, binaryType, objectType, arrayType));
        }
        function = function.getNextSibling();
      }

      // The scan restarts from the first child, so dataTypeMapping may come before or after
      // xsltExtention.
      node = dataManagementElement.getFirstChild();
      Node specificDbMappingList;

      Node dataTypeMappingElement = null;

      while( node != null )
      {
        if( node.getNodeName().equals( "dataTypeMapping" ) )
        {
          dataTypeMappingElement = node;
          break;
        }
        node = node.getNextSibling();
      }

      if(dataTypeMappingElement == null)
        return;

      // This walk goes two levels deep: each element child of dataTypeMapping is a group, and each
      // element inside a group gives one pair. For example, a group holding type name="varchar"
      // xsltName="string" stores varchar -> string.
      specificDbMappingList = dataTypeMappingElement.getFirstChild();
      while( specificDbMappingList != null )
      {
        if( specificDbMappingList.getNodeType() == Node.ELEMENT_NODE)
        {
          el = specificDbMappingList.getFirstChild();
          while( el != null )
          {
            if( el.getNodeType() == Node.ELEMENT_NODE)
            {
              Element typeElement = (Element) el;
              String cfType = typeElement.getAttribute( "xsltName" );
              String typeName = typeElement.getAttribute( "name" );
              // Groups share one table, so a name that appears in two groups keeps the value from
              // the later group.
              dataTypesMapping.put( typeName,cfType );
            }
            el = el.getNextSibling();
          }
        }
        specificDbMappingList = specificDbMappingList.getNextSibling();
      }
    }
    else if(Log.isLogging( ILoggingConstants.ERROR ))
    {
      Log.log( ILoggingConstants.ERROR, "Code generator settings are not properly configured. Can't find dataManagement tag." );
    }
  }

  /**
   * Does nothing but log when no direct child named types exists, leaving both mapping maps as
   * they were.
   */
  private void initializeTypes( Node element )
  {
    Node node = element.getFirstChild();
    Node typesElement = null;
    while( node != null )
    {
      if( node.getNodeName().equals( "types" ) )
      {
        typesElement = node;
        break;
      }
      node = node.getNextSibling();
    }

    if ( typesElement != null )
    {
      // Replaces the maps outright. If java-to-as is missing, the new map is empty, which discards
      // earlier mappings, including those added through addJavaToAsType.
      javaToAsTypes = parseTypes( typesElement, "java-to-as", AS );
      javaToSlTypes = parseTypes( typesElement, "java-to-sl", SL );
    }
    else if( Log.isLogging( ILoggingConstants.ERROR ) )
      Log.log( ILoggingConstants.ERROR, "Code generator settings are not properly configured. Can't find types tag." );
  }

  /**
   * Builds a fresh table from the first child named rootElement. Each element inside it maps the
   * class named by its java attribute to the value of the attribute named toType. For example,
   * java="java.lang.String" as="String" with toType "as" maps String.class to "String". Classes
   * that fail to load are logged and skipped.
   */
  private Hashtable<Class, String> parseTypes( Node typesElement, String rootElement, String toType )
  {
    Hashtable<Class, String> types = new Hashtable<Class, String>();
    Node javaToASElement = null;

    Node node = typesElement.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( rootElement ) )
      {
        javaToASElement = node;
        break;
      }
      node = node.getNextSibling();
    }

    if ( javaToASElement == null )
      return types;

    Node type = javaToASElement.getFirstChild();
    while ( type != null )
    {
      if ( type.getNodeType() == Node.ELEMENT_NODE )
      {
        Element typeElement = ( Element ) type;
        String javaType = typeElement.getAttribute( JAVA );
        // A missing target attribute yields an empty string, and that empty string is stored as
        // the mapping.
        String asType = typeElement.getAttribute( toType ) ;
        addJavaToTypeMapping( javaType, asType, types );
      }
      type = type.getNextSibling();
    }

    return types;
  }

  /**
   * Returns false only when the class cannot be loaded. An existing mapping for the class is
   * replaced.
   */
  public boolean addJavaToAsType( String javaType, String asType )
  {
    return addJavaToTypeMapping( javaType, asType, javaToAsTypes );
  }

  public boolean addJavaToSlType( String javaType, String slType )
  {
    return addJavaToTypeMapping( javaType, slType, javaToSlTypes );
  }

  /**
   * The class name is resolved through ClassLoaders.loadClass, so the key is the Class object that
   * loader returns. Only ClassNotFoundException is caught here.
   */
  private boolean addJavaToTypeMapping( String javaType, String toType, Map<Class, String> mappingMap )
  {
    Class javaTypeClass = null;
    String errorTemplate = "Cannot set codegen type mapping '" + javaType + "' to '" + toType + "'.";
    try
    {
      javaTypeClass = ClassLoaders.loadClass( javaType );
    }
    catch( ClassNotFoundException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
      if(Log.isLogging( ILoggingConstants.ERROR ))
      {
        Log.log( ILoggingConstants.ERROR, errorTemplate, e );
      }
      return false;
    }
    mappingMap.put( javaTypeClass, toType );
    return true;
  }
  
  public boolean removeJavaToAsType( String javaType )
  {
    return removeJavaToTypeMapping( javaType, javaToAsTypes );
  }

  public boolean removeJavaToSlType( String javaType )
  {
    return removeJavaToTypeMapping( javaType, javaToSlTypes );
  }

  /**
   * Returns true even when the class had no mapping. False means only that the class name could
   * not be loaded.
   */
  private boolean removeJavaToTypeMapping( String javaType, Map<Class, String> mappingMap )
  {
    Class javaTypeClass = null;
    String errorTemplate = "Cannot remove codegen type mapping for '" + javaType + "'.";
    try
    {
      javaTypeClass = ClassLoaders.loadClass( javaType );
    }
    catch( ClassNotFoundException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
      if(Log.isLogging( ILoggingConstants.ERROR ))
      {
        Log.log( ILoggingConstants.ERROR, errorTemplate, e );
      }
      return false;
    }
    mappingMap.remove( javaTypeClass );
    return true;
  }

  private void initializeServiceFormats( Node element )
  {
    // Cleared first so a second configure does not keep formats that were removed from the XML.
    serviceFormats.clear();
    Node formatsElement = null;
    // Only a formats element directly under codegenerator counts, not the one nested in
    // messagingDestinations.
    Node formatsNode = element.getFirstChild();
    while( formatsNode != null )
    {
      if( formatsNode.getNodeName().equals( "formats" ) )
      {
        formatsElement = formatsNode;
        break;
      }
      formatsNode = formatsNode.getNextSibling();
    }

    // A null formatsElement makes fillFormats log the missing formats tag.
    fillFormats( formatsElement, serviceFormats );
  }

  private void initializeMessagingDestinationFormat( Node element )
  {
    messagingDestinationFormats.clear();
    Node formatsElement = null;

    // Only the first messagingDestinations child is examined. The inner break stops at its first
    // formats child and the outer break stops the outer search.
    Node messagingDestinationsNode = element.getFirstChild();
    while( messagingDestinationsNode != null )
    {
      if( messagingDestinationsNode.getNodeName().equals( "messagingDestinations" ) )
      {
        Node formatsNode = messagingDestinationsNode.getFirstChild();
        while( formatsNode != null )
        {
          if( formatsNode.getNodeName().equals( "formats" ) )
          {
            formatsElement = formatsNode;
            break;
          }
          formatsNode = formatsNode.getNextSibling();
        }
        break;
      }

      messagingDestinationsNode = messagingDestinationsNode.getNextSibling();
    }

    // Unlike service formats, a missing destinations formats element is not logged.
    if ( formatsElement == null )
    {
      return;
    }

    fillFormats( formatsElement, messagingDestinationFormats );
  }

  /**
   * Adds each codegenformat child that initializeFormat accepts. Invalid or duplicate formats are
   * logged and left out, and the rest are still read.
   */
  private void fillFormats( Node formatsElement, HashMap<Integer, CodegenFormat> formats )
  {
    if( formatsElement != null )
    {
      CodegenFormat format;
      Node formatsNode = formatsElement.getFirstChild();
      while( formatsNode != null )
      {
        // Text, comments and elements with any other name are skipped.
        if( formatsNode.getNodeName().equals( "codegenformat" ) )
        {
          format = new CodegenFormat();
          if( initializeFormat( format, formatsNode ) )
          {
            // A format with no id attribute keeps the id CodegenFormat starts with, so a second
            // such format is rejected here as a duplicate.
            if( formats.get( format.getId() ) != null )
            {
              if( Log.isLogging( ILoggingConstants.ERROR ) )
                Log.log( ILoggingConstants.ERROR, "Codegen settings are not properly configured. Duplicate codegen format with same id " + format.getId() + ". " );
            }
            else
              formats.put( format.getId(), format );
          }
        }

        formatsNode = formatsNode.getNextSibling();
      }
    }
    else if( Log.isLogging( ILoggingConstants.ERROR ) )
    {
      Log.log( ILoggingConstants.ERROR, "Codegen settings are not properly configured. Can't find formats tag." );
    }
  }

  /**
   * Fills result in place. Returns true for an element node whose id, if present, parses as an int
   * and which has both name and xslt. On false, result may be partly filled, and callers then
   * discard it.
   */
  private boolean initializeFormat( CodegenFormat result, Node element )
  {
    CodegenFormat format = null;
    if( element.getNodeType() == Node.ELEMENT_NODE )
    {
      Element formatElement = ( Element ) element;
      Attr idElement = formatElement.getAttributeNode( ID );

      Attr nameElement = formatElement.getAttributeNode( NAME );
      Attr xsltElement = formatElement.getAttributeNode( XSLT );
      Attr keepFileElement = formatElement.getAttributeNode( KEEP_FILE );
      Attr associatedFileElement = formatElement.getAttributeNode( ASSOCIATED_FILE_ELEMENT );
      Attr excludedServiceBrowsers = formatElement.getAttributeNode( EXCLUDED_SERVICE_BROWSERS );
      Attr extensionClass = formatElement.getAttributeNode( EXTENSION );

      String id = null;

      format = result;

      if ( idElement != null )
      {
        id = idElement.getValue();
        try
        {
          // For example, id="12" sets 12, while "12a" throws NumberFormatException and rejects the
          // whole format.
          format.setId( Integer.parseInt( id ) );
        }
        catch( NumberFormatException e )
        {
          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, "Codegen format id " + id + " can't be parsed to integer value." );
          return false;
        }
      }
      if ( nameElement != null )
      {
        format.setName( nameElement.getValue() );
      }
      else
      {
        if(Log.isLogging( ILoggingConstants.ERROR ))
          Log.log( ILoggingConstants.ERROR, "Codegen format name with id " + format.getId() + " wasn't specified." );
        return false;
      }

      if ( xsltElement != null )
      {
        format.setXslt( xsltElement.getValue() );
      }
      else
      {
        if(Log.isLogging( ILoggingConstants.ERROR ))
          Log.log( ILoggingConstants.ERROR, "Codegen format xslt file with id " + format.getId() + " wasn't specified." );
        return false;
      }
      // keepFile is set only when the attribute is present, so otherwise the format keeps its
      // initial value.
      if ( keepFileElement != null )
        format.setKeepFile( Boolean.parseBoolean( keepFileElement.getValue() ) );

      if ( associatedFileElement != null )
      {
        format.setAssociatedFileName( associatedFileElement.getValue() );
      }
      if ( excludedServiceBrowsers != null )
      {
        format.setExcludedServiceBrowsers( excludedServiceBrowsers.getValue() );
      }

      // Any failure while creating or casting the extension factory is caught and logged. The
      // format is still accepted, just without a factory.
      try
      {
        if ( extensionClass != null )
          format.setExtensionFactory( ( IWelmeToXsltExtensionFactory ) ObjectFactories.createServiceObject( extensionClass.getValue() ) );
      }
      catch( Exception exception )
      {
        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, "Unable to create XSLT extension", exception );
      }

      return true;
    }
    else if( Log.isLogging( ILoggingConstants.ERROR ) )
      Log.log( ILoggingConstants.ERROR, "Codegen settings are not properly configured. Can't initialize format." );

    return false;
  }

  private void initializeMessagingApplicationFormat( Node element )
  {
    // Only the formats table is cleared. Features are added on top of any read before, by id.
    messagingApplicationFormats.clear();

    XPath xPath = XPathFactory.newInstance().newXPath();

    Node formatsElement;
    NodeList featuresElements;
    try
    {
      // NODE yields the first match or null. NODESET yields a possibly empty list.
      formatsElement = ( Node ) xPath.evaluate("messagingApplications/formats", element, XPathConstants.NODE);
      featuresElements = ( NodeList ) xPath.evaluate("messagingApplications/features/codegenFeature", element, XPathConstants.NODESET);
    }
    catch( XPathExpressionException e )
    {
      // An expression error ends this step with no log message, leaving the formats table empty.
      return;
    }
    
    // Without a formats element, features are not read either.
    if( formatsElement == null )
      return;

    // Features must be loaded first because fillApplicationFormats resolves each format's feature
    // ids against messagingApplicationFeatures.
    fillApplicationFeatures( featuresElements );
    fillApplicationFormats( formatsElement );
  }

  /**
   * Builds one feature per element and stores it by id. An entry is skipped when its id does not
   * parse or its name is missing.
   */
  private void fillApplicationFeatures( NodeList featuresElements )
  {
    if( featuresElements != null )
    {
      Element codegenFeatureElement;
      MessagingCodegenFeature feature;
      for( int i = 0; i < featuresElements.getLength(); i++ )
      {
        if( featuresElements.item(i).getNodeType() == Node.ELEMENT_NODE )
        {
          codegenFeatureElement = ( Element ) featuresElements.item(i);
          Attr idElement = codegenFeatureElement.getAttributeNode( ID );
          Attr nameElement = codegenFeatureElement.getAttributeNode( NAME );
          Attr descriptionElement = codegenFeatureElement.getAttributeNode( DESCRIPTION );

          feature = new MessagingCodegenFeature();
          // Without an id attribute the feature keeps the id MessagingCodegenFeature starts with.
          if ( idElement != null )
          {
            String id = idElement.getValue();
            try
            {
              feature.id = Integer.parseInt( id );
            }
            catch( NumberFormatException e )
            {
              if( Log.isLogging( ILoggingConstants.ERROR ) )
                Log.log( ILoggingConstants.ERROR, "Messaging application codegenFeature id " + id + " can't be parsed to integer value." );
              // The feature is skipped, so formats that reference its id later log it as not
              // declared.
              continue;
            }
          }
          if ( nameElement != null )
          {
            feature.name = nameElement.getValue();
          }
          else
          {
            if(Log.isLogging( ILoggingConstants.ERROR ))
              Log.log( ILoggingConstants.ERROR, "Messaging application codegenFeature name with id " + feature.id + " wasn't specified." );
            continue;
          }

          if ( descriptionElement != null )
          {
            feature.shortDescription = descriptionElement.getValue();
          }

          // A repeated id overwrites the earlier feature without a log message, unlike formats,
          // where the first one is kept.
          messagingApplicationFeatures.put( feature.id, feature );
        }
      }
    }
  }

  /**
   * Reads each codegenformat child as a format, attaches the declared features its
   * features/codegenFeature elements name by id, and stores it unless its id is already taken.
   */
  private void fillApplicationFormats( Node formatsElement )
  {
    if( formatsElement != null )
    {
      XPath xPath = XPathFactory.newInstance().newXPath();
      try
      {
        // Selects only direct children named codegenformat.
        NodeList codegenFormats = ( NodeList ) xPath.evaluate("codegenformat", formatsElement, XPathConstants.NODESET);
        Node codegenFormat;
        MessagingCodegenFormat messagingFormat;
        ArrayList<MessagingCodegenFeature> messagingCodegenFeatures;
        Element codegenFeatureElement;
        NodeList codegenFeatures;
        for( int i = 0; i < codegenFormats.getLength(); i++ )
        {
          codegenFormat = codegenFormats.item( i );
          messagingFormat = new MessagingCodegenFormat();
          if( initializeFormat( messagingFormat, codegenFormat ) )
          {
            if( messagingApplicationFormats.get( messagingFormat.getId() ) != null )
            {
              if( Log.isLogging( ILoggingConstants.ERROR ) )
                Log.log( ILoggingConstants.ERROR, "Messaging applications codegen settings are not properly configured. Duplicate codegen format with same id " + messagingFormat.getId() + ". " );
            }
            else
            {
              // The feature list is taken from the format and appended to in place.
              messagingCodegenFeatures = messagingFormat.getMessagingCodegenFeatures();
              // Only the id attribute of each listed feature is read. Its name and description
              // come from the shared declaration.
              codegenFeatures = ( NodeList ) xPath.evaluate("features/codegenFeature", codegenFormat, XPathConstants.NODESET);
              if ( codegenFeatures != null )
              {
                for( int j = 0; j < codegenFeatures.getLength(); j++ )
                {
                  if( codegenFeatures.item(j).getNodeType() == Node.ELEMENT_NODE )
                  {
                    codegenFeatureElement = ( Element ) codegenFeatures.item(j);
                    Attr idElement = codegenFeatureElement.getAttributeNode( ID );
                    if ( idElement != null )
                    {
                      String idString = idElement.getValue();
                      try
                      {
                        Integer id = Integer.parseInt( idString );
                        // For example, with features 1 and 2 declared and a format listing 2 and
                        // 5, the format gets feature 2 and id 5 is logged.
                        if( messagingApplicationFeatures.containsKey( id ) )
                        {
                          messagingCodegenFeatures.add( messagingApplicationFeatures.get( id ) );
                        }
                        else
                        {
                          if( Log.isLogging( ILoggingConstants.ERROR ) )
                            Log.log( ILoggingConstants.ERROR, "Messaging application codegen feature id " + id + " is not declared in 'features' section." );
                        }

                      }
                      catch( NumberFormatException e )
                      {
                        if( Log.isLogging( ILoggingConstants.ERROR ) )
                          Log.log( ILoggingConstants.ERROR, "Messaging application codegen feature id " + idString + " can't be parsed to integer value." );
                      }
                    }
                  }
                }
              }
              // The format is stored even when none of its feature references resolved.
              messagingApplicationFormats.put( messagingFormat.getId(), messagingFormat );
            }
          }
        }
      }
      catch( XPathExpressionException e )
      {
        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, e );
      }
    }
    else if( Log.isLogging( ILoggingConstants.ERROR ) )
    {
      Log.log( ILoggingConstants.ERROR, "Codegen settings are not properly configured. Can't find formats tag." );
    }
  }

  public boolean isInspectAllClassesForFlashBuilder()
  {
    return inspectAllClassesForFlashBuilder;
  }

  /**
   * Overrides the value read from the XML until the next configure call reads it again.
   */
  public void setInspectAllClassesForFlashBuilder( boolean inspectAllClassesForFlashBuilder )
  {
    this.inspectAllClassesForFlashBuilder = inspectAllClassesForFlashBuilder;
  }

  public boolean isEnableWelmeToAuthenticationForFlashBuilder()
  {
    return enableWelmeToAuthenticationForFlashBuilder;
  }

  public void setEnableWelmeToAuthenticationForFlashBuilder( boolean enableWelmeToAuthenticationForFlashBuilder )
  {
    this.enableWelmeToAuthenticationForFlashBuilder = enableWelmeToAuthenticationForFlashBuilder;
  }

  public String getSlTypeMapping( Class javaType )
  {
    return getMapping( javaType, getJavaToSlTypes() );
  }

  public String getAsTypeMapping( Class javaType )
  {
    return getMapping( javaType, getJavaToAsTypes() );
  }

  /**
   * Tries an exact match on the Class first, then searchInHierarchy. Returns null when neither
   * finds a mapping.
   */
  private static String getMapping( Class javaType, Map<Class, String> mappingMap )
  {
    String toType = mappingMap.get( javaType );
    if ( toType != null )
      return toType;

    toType = searchInHierarchy( javaType, mappingMap );
    if ( toType != null )
      return toType;

    return null;
  }

  /**
   * At each level it checks the current class's superclass, then the interfaces that class
   * declares directly. It stops with null once the superclass is Object or null, so interfaces,
   * primitives and direct Object subclasses get null. For ArrayList, it checks AbstractList, then
   * List, RandomAccess, Cloneable and Serializable, then AbstractCollection and List, and stops at
   * Object.
   */
  private static String searchInHierarchy( Class javaType, Map<Class, String> mappingMap )
  {
    Class processingClass = javaType;

    while ( true )
    {
      Class superclass = processingClass.getSuperclass();
      if ( superclass == null || superclass == Object.class )
        return null;

      String mappedType = mappingMap.get( superclass );
      if( mappedType != null )
        return mappedType;

      Class[] interfaces = processingClass.getInterfaces();
      for( Class anInterface : interfaces )
      {
        mappedType = mappingMap.get( anInterface );
        if ( mappedType != null )
          return mappedType;
      }

      processingClass = superclass;
    }
  }
}
