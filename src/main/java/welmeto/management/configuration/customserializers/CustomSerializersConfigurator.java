/*
 * Manages the customWriter entries held in the custom serializer configuration's XML node. It
 * reads them into a sorted list and adds, edits or removes them. Each change first edits the DOM
 * in place, then saves the whole ORB configuration, and last mirrors the change into the live
 * serializer config through configureSerializer or removeSerializer. Entries are matched by the
 * trimmed text of their className child. Callers reach the single instance through getInstance,
 * which keeps both fields tied to the same config object.
 */
package welmeto.management.configuration.customserializers;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.CustomSerializersConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.util.ClassLoaders;

public class CustomSerializersConfigurator {
	/**
	 * Both fields are read once, when the singleton is built.
	 */
	public CustomSerializersConfig customWritersConfig = ORBServerConfig.getCustomSerializersConfig();
	public Node xmlNode = customWritersConfig.getConfigNode();

	private static CustomSerializersConfigurator singleton;

	private CustomSerializersConfigurator() {
	}

	/**
	 * The instance is created on the first call, and anew once the configuration is reloaded.
	 */
	public static CustomSerializersConfigurator getInstance(){
		// The test is by identity: only a different config object triggers a rebuild, while
		// changed contents in the same object do not.
		if(singleton == null || singleton.customWritersConfig != ORBServerConfig.getCustomSerializersConfig()){
			singleton = new CustomSerializersConfigurator();
		}
		return singleton;
	}

	/**
	 * Entries are read from the XML node, not from the live serializer config. Children not named
	 * customWriter are skipped. The result is sorted by CustomSerializerComparator.
	 */
	public ArrayList<CustomSerializer> getCustomSerializers(){
		ArrayList<CustomSerializer> customSerializerList = new ArrayList<CustomSerializer>();

		for (Node node = xmlNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("customWriter")) {
				Node classNameElement = null;
				Node writerClassNameElement = null;

				// The scan stops once both children are found, so if className repeats before
				// writerClassName appears, the later className wins; for children className A,
				// className B, writerClassName W, the entry becomes B to W.
				for (Node subnode = node.getFirstChild(); subnode != null; subnode = subnode.getNextSibling()){
					if (subnode.getNodeName().equals("className")) {
						classNameElement = subnode;
					} else if (subnode.getNodeName().equals("writerClassName")) {
						writerClassNameElement = subnode;
					}
					if(classNameElement != null && writerClassNameElement != null) {
						break;
					}
				}
				// An entry missing either child leaves that element null, and getTextContent then
				// throws NullPointerException. Trimming means whitespace around the XML text is
				// ignored. The constructor never sets ReadOnly, so every listed entry is false.
				CustomSerializer customSerializer = new CustomSerializer(classNameElement.getTextContent().trim(),
															   				  writerClassNameElement.getTextContent().trim());
				customSerializerList.add(customSerializer);
			}
		}
		// Since every entry built above has ReadOnly false, the comparator in effect orders the
		// list by class name alone.
		Collections.sort(customSerializerList, new CustomSerializerComparator());
		return customSerializerList;
	}

	/**
	 * Validation and the duplicate check both run before the DOM is touched, so a rejected entry
	 * leaves the document unchanged.
	 */
	public CustomSerializer create(CustomSerializer customSerializer)throws Exception {
		validate(customSerializer);
		checkExistance(customSerializer);

		// New elements are created from the node's own owner document, because DOM appendChild
		// rejects nodes that belong to another document.
		Document doc = xmlNode.getOwnerDocument();
		Node customSerializerNode = doc.createElement("customWriter");
		Node className = doc.createElement("className");
		Node writerClassNameNode = doc.createElement("writerClassName");
		className.setTextContent(customSerializer.ClassName);
		writerClassNameNode.setTextContent(customSerializer.WriterClassName);
		customSerializerNode.appendChild(className);
		customSerializerNode.appendChild(writerClassNameNode);
		xmlNode.appendChild(customSerializerNode);

		// The file is saved before the live config learns the new mapping, so the running state is
		// only updated after the save call has returned.
		ORBConfig.getORBConfig().saveConfig();
		customWritersConfig.configureSerializer(customSerializer.ClassName, customSerializer.WriterClassName);

		return customSerializer;
	}

	/**
	 * Matches the existing entry by its old class name and rewrites it in place with the new class
	 * and writer names.
	 */
	public void update(CustomSerializer customSerializer, CustomSerializer newServiceAlias)throws Exception {
		// isReadOnly returns false for every input, so this branch never throws.
		if (isReadOnly(customSerializer)) {
			throw new Exception("System factory can't be updated");
		}

		// The duplicate check is skipped when the class name is kept, because the entry being
		// edited would otherwise match itself.
		if(!customSerializer.ClassName.equals(newServiceAlias.ClassName)){
			checkExistance(newServiceAlias);
		}

		validate(newServiceAlias);
		
		// Throws before any change if no entry carries the old class name.
		Node serviceAliasNode = findService(customSerializer);

		// Every writerClassName and className child of the entry is rewritten, not only the first
		// of each.
		for (Node node = serviceAliasNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("writerClassName")) {
				node.setTextContent(newServiceAlias.WriterClassName);
			} else if (node.getNodeName().equals("className")) {
				node.setTextContent(newServiceAlias.ClassName);
			}
		}
		ORBConfig.getORBConfig().saveConfig();
		// The old mapping is removed before the new one is added, so a renamed class leaves no
		// stale mapping behind. With an unchanged name, the same key is removed and then set
		// again.
		customWritersConfig.removeSerializer(customSerializer.ClassName);
		customWritersConfig.configureSerializer(newServiceAlias.ClassName, newServiceAlias.WriterClassName);
	}

	private boolean isReadOnly(CustomSerializer customSerializer) {
		return false;
	}

	/**
	 * findService throws first when no entry matches, so nothing is removed or saved in that case.
	 */
	public void delete(CustomSerializer customSerializer) throws Exception {
		Node serviceAliasNode = findService(customSerializer);
		xmlNode.removeChild(serviceAliasNode);
		ORBConfig.getORBConfig().saveConfig();
		customWritersConfig.removeSerializer(customSerializer.ClassName);
	}

	/**
	 * Any element child is checked, not only customWriter ones, and the first match wins. The XML
	 * text is trimmed but the argument is not: XML text " com.A " matches "com.A", while an
	 * argument of " com.A" never matches.
	 */
	private Node findService(CustomSerializer customSerializer)throws Exception {
		Node serviceAliasNode = null;
		for (Node child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				serviceAliasNode = child;
				for (Node classNameNode = serviceAliasNode.getFirstChild(); classNameNode != null; classNameNode = classNameNode.getNextSibling()){
					if (classNameNode.getNodeType() == Node.ELEMENT_NODE && classNameNode.getNodeName().equals("className")
						&& classNameNode.getTextContent().trim().equals(customSerializer.ClassName)) {
						return serviceAliasNode;
					}
				}
			}
		}
		throw new Exception("Service " + customSerializer.ClassName + " not found");
	}

	/**
	 * Runs the same scan as findService, but throws on the first element whose trimmed className
	 * equals the given name.
	 */
	private void checkExistance(CustomSerializer customSerializer) throws Exception {
		Node serviceSerializerNode = null;

		for (Node child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				serviceSerializerNode = child;
				
				for (Node classNameNode = serviceSerializerNode.getFirstChild(); classNameNode != null; classNameNode = classNameNode.getNextSibling()){
					if (classNameNode.getNodeType() == Node.ELEMENT_NODE && classNameNode.getNodeName().equals("className")
						&& classNameNode.getTextContent().trim().equals(customSerializer.ClassName)) {
							throw new Exception("Serializer for class '" + customSerializer.ClassName + "' already exists");
					}
				}
			}
		}
	}

	/**
	 * Names are not trimmed, so a blank name of spaces passes the empty check and then fails to
	 * load. A null name throws NullPointerException from equals, and that exception is not
	 * wrapped.
	 */
	private void validate(CustomSerializer customSerializer)throws Exception {
		if (customSerializer.ClassName.equals("")) {
			throw new Exception("Class name not defined");
		} if (customSerializer.WriterClassName.equals("")) {
			throw new Exception("Serializer class not defined");
		}

		// The "Unable to load" exception thrown inside this try is caught by its own catch, so a
		// caller always sees the "not found" message, with the first exception as its cause.
		try{
			if(ClassLoaders.loadClass(customSerializer.ClassName) == null) {
				throw new Exception("Unable to load class " + customSerializer.ClassName);
			}
		} catch (Exception e) {
			throw new Exception("Class '" + customSerializer.ClassName + "' not found", e);
		}

		try{
			if(ClassLoaders.loadClass(customSerializer.WriterClassName) == null) {
				throw new Exception("Unable to load serializer class " + customSerializer.WriterClassName);
			}
		} catch (Exception e) {
			throw new Exception("Seriaalizer class '" + customSerializer.WriterClassName+ "' not found", e);
		}
	}
}
