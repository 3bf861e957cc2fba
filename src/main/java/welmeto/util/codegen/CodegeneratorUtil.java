/*
 * Runs an XSLT stylesheet over an XML source, buffers the output, and reparses it as an XML
 * document. It then turns that document into a `CodeItem` tree. A "folder" element becomes a
 * directory, and any other element becomes a file whose content is its text. File and directory
 * construction receives the base path, which the convenience overloads take from the stylesheet's
 * folder.
 */
package welmeto.util.codegen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import welmeto.util.XmlUtil;

public class CodegeneratorUtil
{
  public CodegeneratorUtil()
  {
  }
  
  public CodeItem generate(Document xmlDoc, File xsltFile) 
     throws TransformerException, IOException, SAXException, ParserConfigurationException
  {
    // The stylesheet's parent folder becomes the base path passed on to item construction.
    return generate(new DOMSource(xmlDoc), new StreamSource(xsltFile), xsltFile.getParentFile().getPath(),  null );
  }
  
  public CodeItem generate(StreamSource streamSource, File xsltFile, IWelmeToXsltExtension xsltExtension) 
      throws TransformerException, IOException, SAXException, ParserConfigurationException
  {
    return generate(streamSource, new StreamSource(xsltFile), xsltFile.getParentFile().getPath(), xsltExtension);
  }
  
  /**
   * The whole transform result is held in memory and then parsed again. The output must therefore
   * be well-formed XML with a single root element.
   */
  public CodeItem generate(Source xmlSource, Source xsltSource, String basePath, IWelmeToXsltExtension xsltExtension) 
   throws TransformerException, ParserConfigurationException, IOException, SAXException
  {
    // create an instance of TransformerFactory
    TransformerFactory transFact = TransformerFactory.newInstance();
    Transformer trans = transFact.newTransformer(xsltSource);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    StreamResult stream = new StreamResult(baos);

    // Exposed to the stylesheet as the parameter "xsltExtension", and set only when an extension
    // is given.
    if (xsltExtension != null)
      trans.setParameter("xsltExtension", xsltExtension);
    
    trans.transform(xmlSource, stream);
    
    Document resultDoc = null;
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = dbFactory.newDocumentBuilder();
    resultDoc = builder.parse(new ByteArrayInputStream(baos.toByteArray()));
    xmlSource = null;
    stream = null;

    return LoadCodeFromXml(resultDoc.getDocumentElement(), null, basePath);
  }
  
  /**
   * Builds one item and then fills it. If `build` returns null, or returns an item whose name is
   * already set, that item is returned as is: no name, children or content are loaded from this
   * element.
   */
  public static CodeItem LoadCodeFromXml(Element xmlElement, CodeDirectory parent, String basePath) throws TransformerException
  {
    // Only the exact value "true" hides content. A missing attribute reads as an empty string and
    // leaves content loaded.
    boolean hideContent = "true".equals( xmlElement.getAttribute( "hideContent" ) );
    CodeItem codeItem;
    
    if( xmlElement.getNodeName().equals( "folder" ) )
    {
      codeItem = CodeDirectory.build(parent, xmlElement.getAttribute( "path" ), basePath, hideContent);
    }
    else
    {
      codeItem = CodeFile.build(parent, xmlElement.getAttribute( "path" ), basePath, hideContent);
    }

    if (codeItem != null && codeItem.Name == null)
    {
      // A missing "name" attribute gives an empty name, not null.
      codeItem.Name = xmlElement.getAttribute( "name" );

      if (codeItem.isDirectory())
      {
        final CodeDirectory codeDirectory = (CodeDirectory) codeItem;

        final NodeList xmlChildren = xmlElement.getChildNodes();

        for (int i = 0; i < xmlChildren.getLength(); i++)
        {
          // Only "folder" and "file" element children are loaded.
          if (xmlChildren.item( i ).getNodeType() == Node.ELEMENT_NODE)
          {
            final Element xmlChild = (Element) xmlChildren.item( i );

            if (xmlChild.getNodeName().equals( "folder" ) || xmlChild.getNodeName().equals( "file" ))
            {
              final CodeItem newItem = LoadCodeFromXml( xmlChild, codeDirectory, basePath );
              // Children for which `build` returned null are left out of the directory.
              if( newItem != null )
              codeDirectory.addItem( newItem );
            }
          }
        }
      }
      else
      {
        final CodeFile codeFile = (CodeFile) codeItem;
        // Reset before filling, so a hidden file ends up with empty content rather than null.
        codeFile.Content = "";
        
        if (hideContent)
          return codeItem;

        final NodeList xmlChildren = xmlElement.getChildNodes();

        for (int i = 0; i < xmlChildren.getLength(); i++)
        {
          // Text pieces are joined. An element child replaces everything gathered so far with its
          // serialized XML, and later text is appended after it.
          if (xmlChildren.item( i ).getNodeType() == Node.TEXT_NODE)
          {
            final Text xmlChild = (Text) xmlChildren.item( i );
            // Whitespace-only text nodes are included, so indentation in the transform output
            // becomes part of the content.
            codeFile.Content += xmlChild.getNodeValue();
          }
            else if (xmlChildren.item( i ).getNodeType() == Node.ELEMENT_NODE) 
        {
              codeFile.Content = XmlUtil.toString( xmlChildren.item( i ) );
        }
        }
      }
      
      return codeItem;
    }
    else
      return codeItem;
  }
}
