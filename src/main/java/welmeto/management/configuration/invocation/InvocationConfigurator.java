/*
 * Manages invocation observers. Each one is an observer element with class and appliesTo
 * attributes under the observers node, mirrored by the class and package observer maps of
 * InvocationConfig. add and checkedUpdate verify the class through getObserverClass, edit the XML
 * and then call configureObserver. remove clears the map entry and the element, then saves.
 * Elements are matched by appliesTo, which acts as the key. update always throws, and
 * checkedUpdate takes its place.
 */
package welmeto.management.configuration.invocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.InvocationConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.Configurator;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class InvocationConfigurator extends
		Configurator<InvocationConfig, ObserverDescription> {
	private InvocationConfigurator() {
	}

	private static InvocationConfigurator singleton = null;

	public static InvocationConfigurator getInstance() {
		if (singleton == null) {
			singleton = new InvocationConfigurator();
		}
		return singleton;
	}

	@Override
	protected InvocationConfig getConfig() {
		return ORBServerConfig.getInvocationConfig();
	}

	@Override
	protected String getEachName() {
		return "observer";
	}

	@Override
	public ObserverDescription add(ObserverDescription observer)
			throws Exception {
		// add returns null when the class cannot be resolved or an observer with the same
		// appliesTo already exists. For example, adding a second observer for the same package is
		// rejected.
		final Node element = findObserverByAttribute("appliesTo", observer.appliesTo);
		if (getConfig().getObserverClass(observer.className) == null
				|| element != null) {
			return null;
		}

		final Element newElement = getConfigNode().getOwnerDocument().createElement("observer");
		newElement.setAttribute("class", observer.className);	
		newElement.setAttribute("appliesTo", observer.appliesTo);
		insertNode(newElement, true);
		getConfig().configureObserver(observer.className, observer.appliesTo);
		return observer;
	}

	@Override
	public List<ObserverDescription> getList() throws Exception {
		final InvocationConfig config = getConfig();		

		final Map<String, Class<?>> classObservers = config.getClassObservers();
		final Map<String, Class<?>> packageObservers = config
				.getPackageObservers();

		final List<ObserverDescription> arr = new ArrayList<ObserverDescription>(
				classObservers.size() + packageObservers.size());		

		// Class observers come first, then package observers, and each entry becomes a pair of
		// class name and appliesTo key.
		appendMapToList(arr, classObservers);
		appendMapToList(arr, packageObservers);

		return arr;
	}

	@Override
	public void remove(ObserverDescription observer)
			throws Exception {
		// The map entry is cleared before the XML element; save runs even when no element matched.
		removeObserverIfExist(observer);

		removeObserverByAttribute("appliesTo", observer.appliesTo);
		save();
	}

	public Boolean checkedUpdate(ObserverDescription observer, ObserverDescription newObserver)
			throws Exception {
		// checkedUpdate returns false, logging when error logging is on, if no element has the old
		// appliesTo. It also returns false, without logging, if the new class cannot be resolved.
		Node observerNode = findObserverByAttribute("appliesTo", observer.appliesTo);
		if (observerNode == null) {
			if (Log.isLogging(ILoggingConstants.ERROR)) {
				Log.log(ILoggingConstants.ERROR,
						String.format("%s not found!", observer.appliesTo));
			}
			return false;
		}
		if (observerNode.getNodeType() != Node.ELEMENT_NODE) {
			if (Log.isLogging(ILoggingConstants.ERROR)) {
				Log.log(ILoggingConstants.ERROR,
						String.format("%s cannot be updated.", observer.appliesTo));
			}
			return false;
		}

		Element observerElement = (Element) observerNode;
		// The check is done on the new class name, so a missing new class is caught here.
		if (getConfig().getObserverClass(newObserver.className) == null) {
			return false;
		}
		observerElement.setAttribute("class", newObserver.className);	
		observerElement.setAttribute("appliesTo", newObserver.appliesTo);
		save();
		// The old mapping is dropped only after the XML is saved, and the new mapping is then
		// registered under the new appliesTo.
		removeObserverIfExist(observer);
		getConfig().configureObserver(newObserver.className, newObserver.appliesTo);
		return true;
	}
	@Override
	public void update(ObserverDescription def, ObserverDescription newDef)
			throws Exception {
		throw new Exception("Use instead checkedUpdate() method."); 
	}

	@Override
	protected Node getConfigNode() {
		return getConfig().getObserversNode();
	}

	/**
	 * The class map is checked first. If the key is found there, it is removed, and the package
	 * map removal below is a harmless no-op. Otherwise the package map is checked, and the method
	 * returns early if the key is in neither map.
	 */
	private void removeObserverIfExist(ObserverDescription observer) {
		final InvocationConfig config = getConfig();
		
		final Map<String, Class<?>> classObservers = config.getClassObservers();
		final Map<String, Class<?>> packageObservers = config
				.getPackageObservers();
		
		Class<?> observerClass = classObservers.get(observer.appliesTo);
		if (observerClass == null) {
			observerClass = packageObservers.get(observer.appliesTo);
		} else {
			classObservers.remove(observer.appliesTo);
		}
		if(observerClass == null) return;
		packageObservers.remove(observer.appliesTo);	
	}

	private Boolean removeObserverByAttribute(String attribute, String value) {
    Node observer = findObserverByAttribute(attribute, value);
    if(observer != null) {
      getConfigNode().removeChild(observer);
      return true;
    }
    return false;
	}

	/**
	 * Returns the first element child whose attribute equals the value; a null value never
	 * matches.
	 */
	private Node findObserverByAttribute(String attribute, String value){
	  ArrayList<Element> elements = new ArrayList<Element>();
	  for(Node node = getConfigNode().getFirstChild(); node != null; node = node.getNextSibling())
	    if(node.getNodeType() == Node.ELEMENT_NODE) elements.add((Element)node);	   
	  for(Element element: elements)
	    if(element.getAttribute(attribute).equals(value))
	      return element;
	  return null;  
	}
	
	private void appendMapToList(List<ObserverDescription> list, Map<String, Class<?>> map){
	  // getName gives the fully qualified class name.
	  for(Map.Entry<String, Class<?>> entry : map.entrySet())
	    list.add(new ObserverDescription(entry.getValue().getName(), entry.getKey()));
	}
	
}
