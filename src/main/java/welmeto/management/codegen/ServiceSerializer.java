/*
 * Turns a browsed service description into an XML document that lists namespaces, the data types
 * the service depends on, and the service's methods with their arguments. The serializer first
 * walks the service's methods and collects every complex type they reach, including field types
 * and base types, into a namespace tree rooted at dataTypeTree. It then streams that tree through
 * a SAX TransformerHandler, emitting each namespace with its types and placing the service element
 * inside the namespace that matches its parent. When argument values are supplied for called
 * methods, they are written as value, complex-value or array-value elements under each arg.
 */
package welmeto.management.codegen;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import welmeto.config.IGenerateMode;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceConstantField;
import welmeto.management.servicebrowser.ServiceDataType;
import welmeto.management.servicebrowser.ServiceDataTypeField;
import welmeto.management.servicebrowser.ServiceMethod;
import welmeto.management.servicebrowser.ServiceMethodArg;
import welmeto.management.servicebrowser.ServiceNamespace;
import welmeto.management.servicebrowser.ServiceNode;

public class ServiceSerializer
{
  /**
   * Root of the namespace tree built by addToNamespaceMap; its direct children are top-level
   * namespaces. The tree is never cleared, so a second serialize call on the same instance also
   * emits every type collected by earlier calls.
   */
  ServiceNode dataTypeTree = new ServiceNode();
  Hashtable<String, ServiceDataType> dataTypeList = new Hashtable<String, ServiceDataType>();

  public ServiceSerializer()
  {
  }

  /**
   * The tree must be fully built before any XML is written, because serializeNode walks it once in
   * a single pass. Registering the service last also guarantees service.Parent is non-null, since
   * addToNamespaceMap assigns a defaultPackage namespace to parentless nodes.
   */
  public void serialize( Service service, ArrayList<?> args, IGenerateMode generateMode, String welmetoUrl, int type, EGenerationMode mode ) throws Throwable
  {
    determineTypes( service );

    //add implicit data type dependencies stored on the service instance
    if( service.implicitDependencies != null )
    {
      for( ServiceDataType dependency : service.implicitDependencies )
        ProcessDataType( dependency );
    }

    // Places the service under its namespace path so serializeNode visits that namespace and can
    // emit the service element there.
    addToNamespaceMap( service );

    StreamResult streamResult = generateMode.generateStreamResult();
    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
    TransformerHandler xmlTextWriter = tf.newTransformerHandler();

    Transformer serializer = xmlTextWriter.getTransformer();
    serializer.setOutputProperty( OutputKeys.ENCODING, "ISO-8859-1" );
    serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
    // Sets a two-space indent through an Xalan-specific output key; the standard INDENT key alone
    // does not set the indent width.
    serializer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );

    xmlTextWriter.setResult( streamResult );

    xmlTextWriter.startDocument();
    xmlTextWriter.startElement( "", "", "namespaces", null );

    RuntimeSettings.applyRuntimeSettings( xmlTextWriter, mode, type );

    serializeNode( dataTypeTree, xmlTextWriter, service, args, welmetoUrl );

    xmlTextWriter.endElement( "", "", "namespaces" );
    xmlTextWriter.endDocument();
    // The stream is closed only after endDocument, so all buffered output reaches the result
    // first.
    generateMode.closeStream();
  }

  /**
   * Walks children depth-first: a namespace opens an element, recurses into its children, then
   * emits the service if its full name matches the service's parent, so the service follows that
   * namespace's nested content. Data types are written in the order they were added to the tree.
   */
  private void serializeNode( ServiceNode rootNode, TransformerHandler xmlTextWriter, Service service, ArrayList<?> args, String welmetoURL ) throws Throwable
  {
    ArrayList<ServiceNode> nodes = rootNode.Items;
    for( ServiceNode node : nodes )
    {
      if( node instanceof ServiceNamespace )
      {
        AttributesImpl namespaceAttribs = new AttributesImpl();

        namespaceAttribs.clear();
        namespaceAttribs.addAttribute( "", "", "name", "", node.Name );
        namespaceAttribs.addAttribute( "", "", "fullname", "", node.getFullName() );

        xmlTextWriter.startElement( "", "", "namespace", namespaceAttribs );
        serializeNode( node, xmlTextWriter, service, args, welmetoURL );

        if( service.Parent.getFullName().equals( node.getFullName() ) )
          serializeService( service, args, xmlTextWriter, welmetoURL );

        xmlTextWriter.endElement( "", "", "namespace" );
      }
      else if( node instanceof ServiceDataType )
      {
        ServiceDataType dataType = (ServiceDataType) node;
        serializeDataType( dataType, xmlTextWriter );
      }
    }
  }

  /**
   * Writes one type as an enum or datatype element with one const or field child per entry in
   * Items, which must all be ServiceDataTypeField instances or the cast fails.
   */
  private void serializeDataType( ServiceDataType dataType, TransformerHandler xmlTextWriter ) throws SAXException
  {
    AttributesImpl dataTypeAttribs = new AttributesImpl();
    dataTypeAttribs.addAttribute( "", "", "name", "", dataType.Name );
    dataTypeAttribs.addAttribute( "", "", "fullname", "", dataType.getFullName() );

    if( dataType.getUnderlayingClass() instanceof Class )
    {
      TypeVariable[] typeVars = ( (Class) dataType.getUnderlayingClass() ).getTypeParameters();
      if( typeVars.length > 0 )
      {
        // For a class declared with type parameters T and K, the loop builds "<T,K>"; the length
        // check skips the comma before the first name because the builder then holds only "<".
        StringBuilder genericDescr = new StringBuilder( "<" );
        for( TypeVariable typeVar : typeVars )
        {
          if( genericDescr.length() > 1 )
            genericDescr.append( "," );
          genericDescr.append( typeVar.getName() );
        }
        genericDescr.append( ">" );
        dataTypeAttribs.addAttribute( "", "", "genericParameters", "", genericDescr.toString() );
      }
    }

    if( dataType.Parent != null )
      dataTypeAttribs.addAttribute( "", "", "typeNamespace", "", dataType.Parent.getFullName() );

    if( dataType.getBaseType() != null )
    {
      // A base type without a namespace still gets a parentNamespace attribute, set to an empty
      // string.
      String dataTypeParentNamespace = dataType.getBaseType().Parent != null ? dataType.getBaseType().Parent.getFullName() : "";
      dataTypeAttribs.addAttribute( "", "", "parentNamespace", "", dataTypeParentNamespace );
      dataTypeAttribs.addAttribute( "", "", "parentName", "", dataType.getBaseType().Name );
    }

    xmlTextWriter.startElement( "", "", dataType.isEnum ? "enum" : "datatype", dataTypeAttribs );

    for( ServiceNode fieldNode : dataType.Items )
    {
      ServiceDataTypeField field = (ServiceDataTypeField) fieldNode;
      ServiceDataType convertedDataType = ConvertIfEnum( field.DataType );

      AttributesImpl attribs = new AttributesImpl();
      attribs.addAttribute( "", "", "name", "", field.Name );
      attribs.addAttribute( "", "", "type", "", convertedDataType.Name );

      if( convertedDataType.Name.equals( "Array" ) && convertedDataType.ElementType != null )
        attribs.addAttribute( "", "", "elementType", "", ConvertIfEnum( convertedDataType.ElementType ).Name );

      attribs.addAttribute( "", "", "fulltype", "", convertedDataType.getFullName() );

      String nativeName = convertedDataType.NativeName;

      // Types with no native name are reported as Object so the nativetype attribute is always
      // present.
      if( nativeName == null )
      {
        nativeName = "Object";
      }

      attribs.addAttribute( "", "", "nativetype", "", nativeName );
      attribs.addAttribute( "", "", "javatype", "", convertedDataType.getJavaType() );

      if( field instanceof ServiceConstantField )
        attribs.addAttribute( "", "", "value", "", ( (ServiceConstantField) field ).getValue() );

      if( convertedDataType.Parent != null )
        attribs.addAttribute( "", "", "typeNamespace", "", convertedDataType.Parent.getFullName() );

      if( field instanceof ServiceConstantField )
      {
        xmlTextWriter.startElement( "", "", "const", attribs );
        xmlTextWriter.endElement( "", "", "const" );
      }
      else
      {
        xmlTextWriter.startElement( "", "", "field", attribs );
        xmlTextWriter.endElement( "", "", "field" );
      }
    }
    xmlTextWriter.endElement( "", "", dataType.isEnum ? "enum" : "datatype" );
  }

  /**
   * Collects every node that has an earlier node with the same name, then removes them from the
   * list in place and returns the same list. For names a, b, a, c, b the collected nodes are the
   * third and fifth entries, leaving a, b, c. Overloaded methods therefore collapse to the first
   * one listed.
   */
  private ArrayList<ServiceNode> removeSameName( ArrayList<ServiceNode> nodes )
  {
    ArrayList<ServiceNode> duplNodes = new ArrayList<ServiceNode>();
    for( int i = 0; i < nodes.size(); i++ )
    {
      for( int j = i + 1; j < nodes.size(); j++ )
      {
        if( nodes.get( i ).Name.equals( nodes.get( j ).Name ) )
        {
          duplNodes.add( nodes.get( j ) );
        }
      }
    }
    nodes.removeAll( duplNodes );
    return nodes;
  }

  private ServiceDataType ConvertIfEnum( ServiceDataType serviceDataType )
  {
    return serviceDataType;
  }

  public void serializeService( Service service, ArrayList<?> args, TransformerHandler xmlTextWriter, String welmetoURL ) throws Throwable
  {
    AttributesImpl serviceAttribs = new AttributesImpl();
    serviceAttribs.addAttribute( "", "", "name", "", service.Name );
    // An explicit serviceName takes precedence over the name derived from the node hierarchy.
    serviceAttribs.addAttribute( "", "", "fullname", "", service.serviceName != null ? service.serviceName : service.getFullName() );
    serviceAttribs.addAttribute( "", "", "namespace", "", service.Parent != null ? service.Parent.getFullName() : "defaultPackage" );
    serviceAttribs.addAttribute( "", "", "endpointURL", "", welmetoURL );
    xmlTextWriter.startElement( "", "", "service", serviceAttribs );

    // Rewrites service.Items itself, so the deduplication stays on the service object after
    // serialization.
    service.Items = removeSameName( service.Items );

    for( ServiceNode serviceMethodNode : service.Items )
    {
      ServiceMethod serviceMethod = (ServiceMethod) serviceMethodNode;

      AttributesImpl methodAttribs = new AttributesImpl();
      methodAttribs.addAttribute( "", "", "name", "", serviceMethod.Name );
      methodAttribs.addAttribute( "", "", "type", "", ConvertIfEnum( serviceMethod.ReturnDataType ).Name );

      ServiceDataType convertedDataType = ConvertIfEnum( serviceMethod.ReturnDataType );
      String nativeName = convertedDataType.NativeName;

      if( nativeName == null )
      {
        nativeName = "Object";
      }

      methodAttribs.addAttribute( "", "", "neutralname", "", serviceMethod.NeutralName );
      methodAttribs.addAttribute( "", "", "nativetype", "", nativeName );
      methodAttribs.addAttribute( "", "", "javatype", "", convertedDataType.getJavaType() );

      // containsvalues is 1 only for methods marked Called, the same condition that decides below
      // whether argument values are written.
      methodAttribs.addAttribute( "", "", "containsvalues", "", serviceMethod.Called ? "1" : "0" );

      xmlTextWriter.startElement( "", "", "method", methodAttribs );

      // args is matched to method arguments by position, and every Called method reads from index
      // 0 of the same list. When args is non-null and a method is Called, args must hold at least
      // as many entries as that method has arguments, or get throws IndexOutOfBoundsException.
      int argIndex = 0;
      for( ServiceNode serviceMethodArgNode : serviceMethod.Items )
      {
        ServiceMethodArg serviceMethodArg = (ServiceMethodArg) serviceMethodArgNode;

        AttributesImpl argAttribs = new AttributesImpl();
        argAttribs.addAttribute( "", "", "name", "", serviceMethodArg.Name );

        String typeName = ConvertIfEnum( serviceMethodArg.DataType ).Name;
        argAttribs.addAttribute( "", "", "type", "", typeName );

        if( typeName.equals( "Array" ) && serviceMethodArg.DataType.ElementType != null )
          argAttribs.addAttribute( "", "", "elementType", "", ConvertIfEnum( serviceMethodArg.DataType.ElementType ).Name );

        convertedDataType = ConvertIfEnum( serviceMethodArg.DataType );
        nativeName = convertedDataType.NativeName;

        if( nativeName == null )
        {
          nativeName = "Object";
        }
        argAttribs.addAttribute( "", "", "nativetype", "", nativeName );

        argAttribs.addAttribute( "", "", "javatype", "", convertedDataType.getJavaType() );

        xmlTextWriter.startElement( "", "", "arg", argAttribs );
        if( args != null && serviceMethod.Called && args.get( argIndex ) != null )
        {
          // Generic values are written as text, complex values must be a Hashtable keyed by field
          // name, and array values must be a Hashtable or Collection depending on IsHashTable.
          if( serviceMethodArg.DataType.isGeneric() )
          {
            xmlTextWriter.startElement( "", "", "value", null );

            if( args.get( argIndex ).getClass().equals( boolean.class ) )
            {
              char[] val = args.get( argIndex ).toString().toLowerCase().toCharArray();
              xmlTextWriter.characters( val, 0, val.length );
            }
            else
            {
              char[] val = args.get( argIndex ).toString().toCharArray();
              xmlTextWriter.startCDATA();
              xmlTextWriter.characters( val, 0, val.length );
              xmlTextWriter.endCDATA();
            }
            xmlTextWriter.endElement( "", "", "value " );
          }
          else if( serviceMethodArg.DataType.isComplexType() )
          {
            SerializeFields( serviceMethodArg.DataType, xmlTextWriter, args.get( argIndex ) );
          }
          else if( serviceMethodArg.DataType.isArray() )
          {
            SerializeArray( serviceMethodArg.DataType, xmlTextWriter, args.get( argIndex ) );
          }
        }

        xmlTextWriter.endElement( "", "", "arg" );
        argIndex++;
      }
      xmlTextWriter.endElement( "", "", "method" );
    }
    xmlTextWriter.endElement( "", "", "service" );
  }

  /**
   * Registers each complex argument and return type, or the element type of an array whose
   * elements are complex. Only one array level is inspected; an array of arrays of complex types
   * registers nothing here.
   */
  private void determineTypes( Service service )
  {
    for( ServiceNode serviceMethodNode : service.Items )
    {
      ServiceMethod serviceMethod = (ServiceMethod) serviceMethodNode;

      for( ServiceNode serviceMethodArgNode : serviceMethod.Items )
      {
        ServiceMethodArg serviceMethodArg = (ServiceMethodArg) serviceMethodArgNode;

        if( serviceMethodArg.DataType.isComplexType() )
          ProcessDataType( serviceMethodArg.DataType );
        else if( serviceMethodArg.DataType.isArray() && ( serviceMethodArg.DataType.ElementType != null ) && serviceMethodArg.DataType.ElementType.isComplexType() )
          ProcessDataType( serviceMethodArg.DataType.ElementType );
      }

      if( serviceMethod.ReturnDataType.isComplexType() )
      {
        ProcessDataType( serviceMethod.ReturnDataType );
      }
      else if( serviceMethod.ReturnDataType.isArray() && ( serviceMethod.ReturnDataType.ElementType != null ) && serviceMethod.ReturnDataType.ElementType.isComplexType() )
        ProcessDataType( serviceMethod.ReturnDataType.ElementType );
    }
  }

  /**
   * Stops as soon as addToNamespaceMap reports the type was already present, which also ends
   * recursion for self-referencing or mutually referencing types. Otherwise it deduplicates the
   * fields by name and recurses into complex field types, complex array element types, and the
   * base type.
   */
  private void ProcessDataType( ServiceDataType dataType )
  {
    if( !addToNamespaceMap( dataType ) )
      return;

    dataType.Items = removeSameName( dataType.Items );

    for( ServiceNode fieldNode : dataType.Items )
    {
      ServiceDataTypeField field = (ServiceDataTypeField) fieldNode;

      if( field.DataType.isComplexType() )
      {
        ProcessDataType( field.DataType );
      }
      else if( field.DataType.isArray() && ( field.DataType.ElementType != null ) && field.DataType.ElementType.isComplexType() )
        ProcessDataType( field.DataType.ElementType );
    }

    if( dataType.getBaseType() != null )
      ProcessDataType( dataType.getBaseType() );
  }

  /**
   * Builds the namespace path for a node and returns true only if the node itself was newly added
   * at the end of that path. The parent chain is pushed innermost first, so popping yields
   * outermost first: for a type whose parent b sits inside a, the stack holds b then a, and a is
   * looked up or created under the root before b under a.
   */
  private boolean addToNamespaceMap( ServiceNode dataType )
  {
    Stack<ServiceNode> namespaces = new Stack<ServiceNode>();
    ServiceNode parent = dataType.Parent;
    while( parent != null )
    {
      namespaces.push( parent );
      parent = parent.Parent;
    }

    ServiceNode root = dataTypeTree;

    // A parentless node is given a new defaultPackage namespace as its Parent, mutating the node
    // so later getFullName calls see it.
    if( namespaces.size() == 0 )
    {
      ServiceNamespace ns = new ServiceNamespace();
      ns.Name = "defaultPackage";
      namespaces.push( ns );
      dataType.Parent = ns;
    }

    while( namespaces.size() != 0 )
    {
      ServiceNode node = namespaces.pop();
      ServiceNode treeNode = root.findItem( node.Name );

      if( treeNode == null )
      {
        treeNode = new ServiceNamespace();
        treeNode.Name = node.Name;

        // Namespaces created directly under the root keep a null Parent; deeper ones point at the
        // tree node above them.
        if( root != dataTypeTree )
          treeNode.Parent = root;

        root.addChildNode( treeNode );
      }
      root = treeNode;
    }

    // A name already present in the target namespace makes the call return false without adding
    // the node, even if the existing entry is a different object.
    if( root.findItem( dataType.Name ) == null )
    {
      root.addChildNode( dataType );
      return true;
    }

    return false;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void SerializeFields( ServiceDataType dataType, TransformerHandler xmlTextWriter, Object argsContext ) throws Throwable
  {
    if( argsContext == null )
      return;

    Hashtable<String, Object> hashtable = (Hashtable) argsContext;
    AttributesImpl cvAtts = new AttributesImpl();
    cvAtts.clear();
    cvAtts.addAttribute( "", "", "type", "", dataType.Name );
    xmlTextWriter.startElement( "", "", "complex-value", cvAtts );

    ArrayList<ServiceNode> fields = dataType.Items;

    for( int i = 0; i < fields.size(); i++ )
    {
      ServiceDataTypeField field = (ServiceDataTypeField) fields.get( i );

      AttributesImpl fieldAtts = new AttributesImpl();
      fieldAtts.clear();
      fieldAtts.addAttribute( "", "", "name", "", field.Name );
      fieldAtts.addAttribute( "", "", "type", "", field.DataType.Name );

      xmlTextWriter.startElement( "", "", "field", fieldAtts );

      if( field.DataType.isComplexType() )
      {
        SerializeFields( field.DataType, xmlTextWriter, hashtable.get( field.Name ) );
      }
      else if( field.DataType.isArray() )
      {
        SerializeArray( field.DataType, xmlTextWriter, hashtable.get( field.Name ) );
      }
      else
      {
        if( hashtable.get( field.Name ) != null )
        {
          AttributesImpl valueAtts = new AttributesImpl();
          valueAtts.clear();
          if( hashtable.get( field.Name ).getClass().equals( boolean.class ) )
          {
            xmlTextWriter.startElement( "", "", "value", valueAtts );
            char[] text = hashtable.get( field.Name ).toString().toLowerCase().toCharArray();
            xmlTextWriter.characters( text, 0, text.length );
          }
          else
          {
            xmlTextWriter.startElement( "", "", "value", valueAtts );
            // Non-boolean scalars go into CDATA so markup characters in toString output are not
            // parsed as XML.
            xmlTextWriter.startCDATA();
            char[] text = hashtable.get( field.Name ).toString().toCharArray();
            xmlTextWriter.characters( text, 0, text.length );
            xmlTextWriter.endCDATA();
          }

          xmlTextWriter.endElement( "", "", "value" );
        }
      }
      xmlTextWriter.endElement( "", "", "field" );
    }
    xmlTextWriter.endElement( "", "", "complex-value" );
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void SerializeArray( ServiceDataType dataType, TransformerHandler xmlTextWriter, Object argsContext ) throws Throwable
  {
    if( argsContext == null )
      return;

    AttributesImpl avAtts = new AttributesImpl();
    avAtts.clear();

    avAtts.addAttribute( "", "", "type", "", dataType.ElementType.Name );
    avAtts.addAttribute( "", "", "hashtable", "", dataType.IsHashTable ? "1" : "0" );
    xmlTextWriter.startElement( "", "", "array-value", avAtts );

    if( dataType.IsHashTable )
    {
      Hashtable<String, Object> hashTable = (Hashtable) argsContext;
      // Keys come from Hashtable enumeration, whose order is unspecified, so item order in the
      // output may differ from insertion order.
      Enumeration<String> en = ( (Hashtable<String, Object>) argsContext ).keys();

      while( en.hasMoreElements() )
      {
        String key = en.nextElement();

        AttributesImpl itemAtts = new AttributesImpl();
        itemAtts.clear();
        itemAtts.addAttribute( "", "", "name", "", key );
        itemAtts.addAttribute( "", "", "type", "", dataType.ElementType.Name );
        xmlTextWriter.startElement( "", "", "item", itemAtts );

        // Every keyed item gets a value element; CDATA text is added only when the mapped value is
        // non-null.
        xmlTextWriter.startElement( "", "", "value", null );

        if( hashTable.get( key ) != null )
        {
          xmlTextWriter.startCDATA();
          char[] text = hashTable.get( key ).toString().toCharArray();
          xmlTextWriter.characters( text, 0, text.length );
          xmlTextWriter.endCDATA();
        }

        xmlTextWriter.endElement( "", "", "value" );

        xmlTextWriter.endElement( "", "", "item" );
      }
    }
    else
    {
      // Non-keyed arrays must be a Collection; each element becomes an item, recursing for complex
      // or nested array element types.
      Iterator<Object> iterator = ( (Collection<Object>) argsContext ).iterator();
      while( iterator.hasNext() )
      {
        Object item = iterator.next();

        AttributesImpl itemAtts = new AttributesImpl();
        itemAtts.clear();
        xmlTextWriter.startElement( "", "", "item", itemAtts );

        if( dataType.ElementType.isComplexType() )
          SerializeFields( dataType.ElementType, xmlTextWriter, item );
        else if( dataType.ElementType.isArray() )
          SerializeArray( dataType.ElementType, xmlTextWriter, item );
        else if( item != null )
        {
          xmlTextWriter.startElement( "", "", "value", null );

          xmlTextWriter.startCDATA();
          char[] text = item.toString().toCharArray();
          xmlTextWriter.characters( text, 0, text.length );
          xmlTextWriter.endCDATA();

          xmlTextWriter.endElement( "", "", "value" );
        }

        xmlTextWriter.endElement( "", "", "item" );
      }
    }

    xmlTextWriter.endElement( "", "", "array-value" );
  }

}
