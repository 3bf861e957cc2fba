/*
 * Turns an XML model into a tree of code items. generate runs the model through an XSLT stylesheet
 * into an in-memory DOM. loadCodeFromXml then walks that output from its root element, building a
 * CodeDirectory for each folder element and a CodeFile for any other element, and recursing into
 * folder children. Subclasses supply the stylesheet path and an extension object that the
 * stylesheet can call during the transform.
 */
package welmeto.data.management.codegen;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import welmeto.util.Paths;
import welmeto.util.XmlUtil;
import welmeto.util.codegen.CodeDirectory;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodeItem;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class Codegenerator
{
  /**
   * Resolves a path under the codegen assets folder, e.g. "wdm/codegen.xslt" becomes <WelmeTo
   * path>/weborbassets/codegen/wdm/codegen.xslt.
   */
  protected String getPath( String path )
  {
    return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "codegen" + File.separator + path;
  }

  protected CodeItem generate( String xmlFilePath, String xsltFilePath, Object extention ) throws Throwable
  {
    File xmlFile = new File( xmlFilePath );
    File xsltFile = new File( xsltFilePath );
    Source xmlSource = new StreamSource( xmlFile );
    Source xsltSource = new StreamSource( xsltFile );
    TransformerFactory transFact = TransformerFactory.newInstance();

    // use xslt stylesheet
    Transformer trans = transFact.newTransformer( xsltSource );
    trans.setOutputProperty( OutputKeys.INDENT, "yes" );
    // This key is the Apache Xalan output property for indent width, which the JDK's built-in
    // transformer reads.
    trans.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );

    // The output stays in memory as a Document. Its first child, the stylesheet's root element,
    // becomes the top item, and the stylesheet's folder is passed to the builders as the base
    // path.
    DOMResult domResult = new DOMResult();
    // Stylesheets reach the extension object through a top-level parameter named xsltExtension.
    trans.setParameter( "xsltExtension", extention );

    // transform xml file
    trans.transform( xmlSource, domResult );

    // create folder structure for application
    return loadCodeFromXml( domResult.getNode().getFirstChild(), xsltFile.getParentFile().getPath(), null );
  }

  /**
   * Recursively converts one output element and its subtree into a CodeItem under parent, which is
   * null for the root. Unless the builder already named the item, the element must carry a name
   * attribute.
   */
  private CodeItem loadCodeFromXml( Node xmlElement, String basePath, CodeDirectory parent )
  {
    CodeItem codeItem;
    if( xmlElement.getNodeName().equals( "folder" ) )
      codeItem = CodeDirectory.build( parent, ((Element) xmlElement).getAttribute( "path" ), basePath, null );
    else
      codeItem = CodeFile.build( parent, ((Element) xmlElement).getAttribute( "path" ), basePath, null );

    // If the builder returns null, or returns an item that already has a name, that item is
    // returned as is, and this element's name, children and content are never read.
    if( codeItem == null || codeItem.Name != null )
      return codeItem;

    codeItem.Name = xmlElement.getAttributes().getNamedItem( "name" ).getNodeValue();

    if( codeItem.isDirectory() )
    {
      CodeDirectory codeDirectory = (CodeDirectory) codeItem;

      if( codeItem.Name.indexOf( '\\' ) != -1 )
      {
        String subPath = codeItem.Name.substring( codeItem.Name.indexOf( '\\' ) + 1 );
        codeItem.Name = codeItem.Name.substring( 0, codeItem.Name.indexOf( '\\' ) );

        while( !subPath.equals( "" ) )
        {
          CodeDirectory subDirectory = new CodeDirectory();
          subDirectory.Directory = codeDirectory;

          if( subPath.indexOf( '\\' ) != -1 )
          {
            subDirectory.Name = subPath.substring( 0, subPath.indexOf( '\\' ) );
            subPath = subPath.substring( subPath.indexOf( '\\' ) + 1 );
          }
          else
          {
            subDirectory.Name = subPath;
            subPath = "";
          }

          codeDirectory.addItem( subDirectory );
          codeDirectory = subDirectory;
        }
      }


      NodeList nodes = xmlElement.getChildNodes();
      for( int i = 0; i < nodes.getLength(); i++ )
      {
        // filter only folder and file nodes
        Node xmlChild = nodes.item( i );
        // Whitespace text, comments and other elements produce no item.
        if( xmlChild.getNodeName().equals( "folder" ) || xmlChild.getNodeName().equals( "file" ) )
        {
          CodeItem newItem = loadCodeFromXml( xmlChild, basePath, codeDirectory );
          if( newItem != null )
            codeDirectory.addItem( newItem );
        }
      }
    }
    else
    {
      CodeFile codeFile = (CodeFile) codeItem;
      // For type="xml" the content is the element's text, optionally prefixed with an XML
      // declaration, with &gt;, &lt; and a doubled &amp; turned back into characters. A single
      // &amp; stays as it is.
      if( xmlElement.getAttributes().getNamedItem("type") != null && xmlElement.getAttributes().getNamedItem("type").getNodeValue().equals("xml") )
      {
        codeFile.Content = "";
        if( xmlElement.getAttributes().getNamedItem( "addxmlversion" ) != null &&
                xmlElement.getAttributes().getNamedItem( "addxmlversion" ).getNodeValue().equals( "true" ) )
        codeFile.Content = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";

        // Adjacent text nodes are merged unless skipnormalization is present with a value other
        // than false. Merging lets the first child read below hold the whole text. When it is
        // skipped, only that first child is read.
        if( xmlElement.getAttributes().getNamedItem( "skipnormalization" ) == null ||
                xmlElement.getAttributes().getNamedItem( "skipnormalization" ).getNodeValue().equals( "false" ) )
          xmlElement.normalize();

        codeFile.Content += XmlUtil.getElementText( xmlElement.getFirstChild() );
        codeFile.Content = codeFile.Content.replaceAll( "&gt;", ">" );
        codeFile.Content = codeFile.Content.replaceAll( "&lt;", "<" );
        codeFile.Content = codeFile.Content.replaceAll( "&amp;&amp;", "&&" );
      }
      else
      {
        // Other files join, in document order, every Text child (CDATA included, since it is a
        // kind of Text) and the text of every child element. Comments and other node types are
        // logged as errors and left out.
        codeFile.Content = "";
        NodeList xmlChildren = xmlElement.getChildNodes();
        for( int i = 0; i < xmlChildren.getLength(); i++ )
        {
          Node node = xmlChildren.item( i );
          if( node instanceof Text )
          {
            codeFile.Content += ((Text) node).getNodeValue();
          }
          else if( node instanceof Element )
          {
            codeFile.Content += XmlUtil.getElementText( node );
          }
          else
            Log.log( ILoggingConstants.ERROR, "Unexpected node type " + node.getClass().toString() );
        }
      }
    }

    return codeItem;
  }
}
