/*
 * Rewrites Red5 Spring XML files and web.xml files in place during an Ant build, so that the
 * messaging classes replace the stock Red5 handler, codec and serializer beans. Subclasses supply
 * the four file paths and the skipNode filter. Each change method parses its file with
 * getDocument, edits the DOM and writes it back over the same path with save. changeWebConfig
 * reads two documents and merges elements of the second into the first. Every change method wraps
 * any failure in a BuildException, so a missing file or an unexpected structure fails the Ant
 * task.
 */
package welmeto.deployment;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
The provide how change Spring configs.

@see #changeRed5CommonConfig()
@see #changeRed5CoreConfig()
@see #changeWebConfig()
*/

public abstract class ConfigModifier extends Task {

    /**
     * Base directory that the subclasses put in front of every config path, set through their
     * setMessage; if it is never set, every path starts with the text null.
     */
    protected String msg;

    /**
    The method should return path to red5-core.xml according real location into WAR or standalone Red5 distro*/
    public abstract String getRed5CoreConfigPath();

    /**
    The method should return path to red5-common.xml according real location into WAR or standalone Red5 distro*/
    public abstract String getRed5CommonConfigPath();

    /**
    The methos should return path to web.xml according real location into WAR or standalone Red5 distro*/
    public abstract String getWebConfigPath();

    /**
    The methos should return path to red5 web.xml according real location into WAR or standalone Red5 distro*/
    public abstract String getRed5ConfigPath();

    /**
     * Decides which top-level elements of the getRed5ConfigPath document are left out of the merge
     * in changeWebConfig; returning true drops the element.
     */
    public abstract boolean skipNode(Node node);

    public Document getDocument(String filePath) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);

        DocumentBuilder builder = dbf.newDocumentBuilder();
        // Parses the whole file into a DOM in memory; a missing file or a parse error surfaces as
        // an exception that the callers turn into a BuildException.
        return builder.parse(new File(filePath));
    }

    public void save(Document doc, String filePath) throws Exception {
        // Merges adjacent text nodes before writing; the output replaces the file's previous
        // contents entirely.
        doc.normalize();
        DOMSource source = new DOMSource(doc);
        TransformerFactory transFactory = TransformerFactory.newInstance();
        // A Transformer with no stylesheet copies the DOM unchanged to the stream, using the
        // default output settings.
        Transformer transformer = transFactory.newTransformer();
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            transformer.transform(source, new StreamResult(out));
        }
    }

    /**
    The method change red5-core by specification.
*/
    public void changeRed5CoreConfig() {
        try {
            Document doc = getDocument(getRed5CoreConfigPath());
            Element root = doc.getDocumentElement();

            // getElementsByTagName searches all descendants, so nested bean elements match too;
            // DOM returns an empty string for a missing id attribute, so beans without an id
            // simply never match.
            NodeList beans = root.getElementsByTagName("bean");
            Element bean = null;

            for (int i = 0; i < beans.getLength(); i++) {
                bean = (Element) beans.item(i);

                if (bean.getAttribute("id").equals("rtmpHandler"))
                {
                    bean.setAttribute("class", "welmeto.messaging.WebORBRTMPHandler");
                    // Only the first bean with id rtmpHandler is changed.
                    break;
                }
            }

            // The file is rewritten even when no bean matched.
            save(doc, getRed5CoreConfigPath());
        }
        catch (Throwable e) {
            throw new BuildException("Exception during task execution: " + e.getMessage(), e);
        }
    }

    /**

    The method change red5-common by specification.
*/
    public void changeRed5CommonConfig() {
        try {
            Document doc = getDocument(getRed5CommonConfigPath());

            Element root = doc.getDocumentElement();
            Element bean = null;

            NodeList beans = root.getElementsByTagName("bean");
            // Unlike the core change, every matching bean in the file is updated, not just the
            // first.
            for (int i = 0; i < beans.getLength(); i++) {
                bean = (Element) beans.item(i);
                if (bean.getAttribute("id").equals("serializer")) {
                    bean.setAttribute("class", "welmeto.messaging.WelmeToSerializer");
                }
                if (bean.getAttribute("id").equals("deserializer")) {
                    bean.setAttribute("class", "welmeto.messaging.WelmeToDeserializer");
                }
                if (bean.getAttribute("id").equals("rtmpCodecFactory")) {
                    bean.setAttribute("class", "welmeto.messaging.WebORBRTMPCodecFactory");
                    // The codec factory is also switched to a warInit init method, which Spring
                    // calls after the bean's properties are set.
                    bean.setAttribute("init-method", "warInit");
                    NodeList properties = bean.getElementsByTagName("property");
                    for (int j = 0; j < properties.getLength(); j++) {
                        Element property = (Element) properties.item(j);
                        // Each minaEncoder or minaDecoder property must contain a nested bean
                        // element, otherwise child is null and the resulting exception fails the
                        // task; properties with other names are read but left unchanged.
                        Element child = (Element) property.getElementsByTagName("bean").item(0);
                        String classAttribute = property.getAttribute("name");
                        if (classAttribute.equals("minaEncoder")) {
                            child.setAttribute("class", "welmeto.messaging.WebORBRTMPProtocolEncoder");
                        }
                        else if (classAttribute.equals("minaDecoder")) {
                            child.setAttribute("class", "welmeto.messaging.WebORBRTMPProtocolDecoder");
                        }
                    }
                }
            }

            save(doc, getRed5CommonConfigPath());
        }
        catch (Throwable e) {
            throw new BuildException("Exception during task execution: " + e.getMessage(), e);
        }
    }



    /**
    The method change web configuration files by specification.*/
    public void changeWebConfig() {
        try {
            // Only the first document is edited and saved; the second is only read.
            Document webConfigDoc = getDocument(getWebConfigPath());
            Document red5WebConfigDoc = getDocument(getRed5ConfigPath());

            Element webRoot = webConfigDoc.getDocumentElement();
            Element red5WebRoot = red5WebConfigDoc.getDocumentElement();

            Element contextConfigLocationElement = null;
            // The first pass over the target's direct children remembers the contextConfigLocation
            // context-param and removes any listener whose class is Spring's
            // ContextLoaderListener. Each context-param or listener checked needs a param-name or
            // listener-class with a text child, or a NullPointerException fails the task.
            NodeList nodes = webRoot.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                if (nodes.item(i) instanceof Element) {
                    Element node = (Element) nodes.item(i);
                    if (node.getNodeName().equals("context-param") &&
                            node.getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue().equals("contextConfigLocation"))
                        contextConfigLocationElement = node;
                    if (node.getNodeName().equals("listener") &&
                            node.getElementsByTagName("listener-class").item(0).getFirstChild().getNodeValue().equals("org.springframework.web.context.ContextLoaderListener")) {
                        webRoot.removeChild(node);
                    }
                }
            }

            // The second pass copies the source document's top-level elements into the target,
            // except those that skipNode rejects.
            nodes = red5WebRoot.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node importedNode;
                if (nodes.item(i) instanceof Element) {
                    Element node = (Element) nodes.item(i);
                    String nodeName = node.getNodeName();
                    if (skipNode(node))
                        continue;
                    // When both files define contextConfigLocation, the values are merged instead
                    // of adding a second context-param; if the target had none, the source's
                    // context-param is imported like any other element.
                    if (contextConfigLocationElement != null && nodeName.equals("context-param") &&
                            node.getElementsByTagName("param-name").item(0).getFirstChild().getNodeValue().equals("contextConfigLocation")) {
                        String oldPath = contextConfigLocationElement.getElementsByTagName("param-value").item(0).getFirstChild().getNodeValue();
                        // Example: target value "a.xml b.xml" and source value "c.xml" give
                        // "a.xml, b.xml, c.xml". Only single spaces split the old value, so
                        // "a.xml,b.xml" stays one entry and becomes "a.xml,b.xml, c.xml".
                        String[] paths = oldPath.split(" ");
                        String newPath = "";
                        for (int j = 0; j < paths.length; j++)
                        {
                            newPath += paths[j].trim() + ", ";
                        }
                        newPath += node.getElementsByTagName("param-value").item(0).getFirstChild().getNodeValue();
                        contextConfigLocationElement.getElementsByTagName("param-value").item(0).getFirstChild().setNodeValue(newPath);
                    }
                    else {
                        // importNode makes a deep copy owned by the target document, which
                        // appendChild requires; the source document is left unchanged.
                        importedNode = webConfigDoc.importNode(node, true);
                        webRoot.appendChild(importedNode);
                    }
                }
            }

            save(webConfigDoc, getWebConfigPath());
        }
        catch (Throwable e) {
            throw new BuildException("Exception during task execution: " + e.getMessage(), e);
        }
    }
}
