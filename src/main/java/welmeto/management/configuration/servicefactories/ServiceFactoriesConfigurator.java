/*
 * Manages service factory entries in the ORB object factory configuration and keeps the XML tree
 * and the live config in step. getInstance caches one configurator tied to the current
 * ObjectFactoryConfig and its config node. getServiceFactories reads the serviceFactory elements
 * into a sorted list. create, update and delete edit the XML tree and save it through ORBConfig,
 * and only after that change the live config. validate requires both class names to be non-empty
 * and loadable, while checkExistance and findService search the child elements by their className
 * text.
 */
package welmeto.management.configuration.servicefactories;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.ORBConfig;
import welmeto.config.ObjectFactoryConfig;
import welmeto.util.ClassLoaders;

public class ServiceFactoriesConfigurator {
    /**
     * The live config this instance was built from; getInstance compares it by identity to spot a
     * replaced config.
     */
    public ObjectFactoryConfig servicesConfig;
    /**
     * XML element whose children are the factory entries; it is edited in place and then persisted
     * with saveConfig.
     */
    public Node xmlNode;
    private static ServiceFactoriesConfigurator singleton;

    private ServiceFactoriesConfigurator() {
        servicesConfig = ORBConfig.getObjectFactoryConfig();
        xmlNode = servicesConfig.getConfigNode();
    }

    public static ServiceFactoriesConfigurator getInstance() {
        // Rebuilds the singleton when ORBConfig now returns a different config object, so xmlNode
        // does not keep pointing into an old tree.
        if (singleton == null || singleton.servicesConfig != ORBConfig.getObjectFactoryConfig()) {
            singleton = new ServiceFactoriesConfigurator();
        }

        return singleton;
    }

    public ArrayList<ServiceFactory> getServiceFactories() {
        ArrayList<ServiceFactory> serviceFactoryList = new ArrayList<ServiceFactory>();

        // Only direct children are scanned; whitespace text and other nodes fail the name check
        // and are skipped.
        for (Node xmlChildNode = xmlNode.getFirstChild(); xmlChildNode != null;
             xmlChildNode = xmlChildNode.getNextSibling()) {
            if (xmlChildNode.getNodeName().equals("serviceFactory")) {
                String className = null;
                String serviceFactoryClassName = null;
                // Stops once both values are known; a repeated element before that point
                // overwrites the earlier value.
                for (Node node = xmlChildNode.getFirstChild();
                     node != null; node = node.getNextSibling()) {
                    if (node.getNodeName().equals("className")) {
                        className = node.getTextContent().trim();
                    }
                    else {
                        if (node.getNodeName().equals(
                                "serviceFactoryClassName")) {
                            serviceFactoryClassName = node.getTextContent().trim();
                        }
                    }

                    if (className != null && serviceFactoryClassName != null) {
                        break;
                    }
                }

                ServiceFactory serviceFactory = new ServiceFactory(className,
                        serviceFactoryClassName);
                // Entries whose className or serviceFactoryClassName text trims to empty are left
                // out of the list.
                if (!serviceFactory.ClassName.equals("") &&
                        !serviceFactory.ServiceFactoryClassName.equals("")) {
                    serviceFactoryList.add(serviceFactory);
                }
            }
        }

        // ServiceFactoryComparator puts non-read-only entries first and then orders by class name.
        Collections.sort(serviceFactoryList, new ServiceFactoryComparator());

        return serviceFactoryList;
    }

    public ServiceFactory create(ServiceFactory serviceFactory)
            throws Exception {
        // Validation runs before the duplicate check, so an unloadable class is reported even when
        // its name already exists; both checks throw before anything is changed.
        validate(serviceFactory);
        checkExistance(serviceFactory);

        Document doc = xmlNode.getOwnerDocument();
        Node serviceFactoryNode = doc.createElement("serviceFactory");
        Node className = doc.createElement("className");
        Node serviceFactoryClassNameNode = doc.createElement("serviceFactoryClassName");

        className.setTextContent(serviceFactory.ClassName);
        serviceFactoryClassNameNode.setTextContent(serviceFactory.ServiceFactoryClassName);

        serviceFactoryNode.appendChild(className);
        serviceFactoryNode.appendChild(serviceFactoryClassNameNode);

        // The new element is appended last and the whole config is saved; if saving throws, the
        // live config is never given the new factory.
        xmlNode.appendChild(serviceFactoryNode);
        ORBConfig.getORBConfig().saveConfig();

        // The live registration takes the factory class first, which is the reverse of the
        // ServiceFactory constructor's argument order.
        servicesConfig.addServiceFactory(serviceFactory.ServiceFactoryClassName, serviceFactory.ClassName);

        return serviceFactory;
    }

    public void update(ServiceFactory serviceFactory,
            ServiceFactory newServiceAlias) throws Exception {
        if (isReadOnly(serviceFactory)) {
            throw new Exception("System factory can't be updated");
        }

        // Skips the duplicate check when the class name is unchanged, because the entry being
        // edited would otherwise match itself.
        if (!serviceFactory.ClassName.equals(newServiceAlias.ClassName)) {
            checkExistance(newServiceAlias);
        }

        validate(newServiceAlias);

        Node serviceAliasNode = findService(serviceFactory);

        // Rewrites the matched entry's two child elements in place; a child that is missing is not
        // created.
        for (Node node = serviceAliasNode.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getNodeName().equals("serviceFactoryClassName")) {
                node.setTextContent(newServiceAlias.ServiceFactoryClassName);
            } else {
                if (node.getNodeName().equals("className")) {
                    node.setTextContent(newServiceAlias.ClassName);
                }
            }
        }

        ORBConfig.getORBConfig().saveConfig();

        // The live registration changes only after the save: the old factory class is removed and
        // then the new pair is added.
        servicesConfig.removeArgumentFactoryFor(serviceFactory.ServiceFactoryClassName);
        servicesConfig.addServiceFactory(newServiceAlias.ServiceFactoryClassName, newServiceAlias.ClassName);
    }

    /**
     * Returns false, so update never throws the system-factory error.
     */
    private boolean isReadOnly(ServiceFactory serviceFactory) {
        return false;
    }

    public void delete(ServiceFactory serviceFactory)
            throws Exception {
        // findService throws when no entry has this class name, so in that case nothing is removed
        // or saved.
        Node serviceAliasNode = findService(serviceFactory);

        xmlNode.removeChild(serviceAliasNode);
        ORBConfig.getORBConfig().saveConfig();

        servicesConfig.removeArgumentFactoryFor(serviceFactory.ServiceFactoryClassName);
    }

    /**
     * Returns the first element child that has a className child whose trimmed text exactly equals
     * the class name; elements with other names are searched as well.
     */
    private Node findService(ServiceFactory serviceFactory)
            throws Exception {
        Node serviceAliasNode = null;

        for (Node node = xmlNode.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                serviceAliasNode = node;

                for (Node classNameNode = serviceAliasNode.getFirstChild();
                     classNameNode != null; classNameNode = classNameNode.getNextSibling()) {
                    if (classNameNode.getNodeName().equals("className") &&
                            classNameNode.getTextContent().trim().equals(serviceFactory.ClassName)) {
                        return serviceAliasNode;
                    }
                }
            }
        }

        throw new Exception("Service " + serviceFactory.ClassName +
                " not found");
    }

    /**
     * Throws when any element child already has a className child with the same trimmed text; the
     * comparison is case-sensitive.
     */
    private void checkExistance(ServiceFactory serviceFactory)
            throws Exception {
        for (Node node = xmlNode.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Node serviceFactoryNode = node;

                for (Node classNode = serviceFactoryNode.getFirstChild();
                     classNode != null; classNode = classNode.getNextSibling()) {
                    if (classNode.getNodeName().equals("className") &&
                            classNode.getTextContent().trim().equals(serviceFactory.ClassName)) {
                        throw new Exception("Factory for service '" +
                                serviceFactory.ClassName + " already exists");
                    }
                }
            }
        }
    }

    private void validate(ServiceFactory serviceFactory)
            throws Exception {
        if (serviceFactory.ClassName.equals("")) {
            throw new Exception("Class name not defined");
        }

        if (serviceFactory.ServiceFactoryClassName.equals("")) {
            throw new Exception("Service factory not defined");
        }

        // The 'Unable to load' exception thrown inside the try is caught below and rewrapped, so
        // callers only ever see the 'not found' message with the cause attached.
        try {
            if (ClassLoaders.loadClass(serviceFactory.ClassName) == null) {
                throw new Exception("Unable to load service " +
                        serviceFactory.ClassName);
            }
        } catch (Exception e) {
            throw new Exception("Service '" + serviceFactory.ClassName +
                    "' not found", e);
        }

        try {
            if (ClassLoaders.loadClass(serviceFactory.ServiceFactoryClassName) == null) {
                throw new Exception("Unable to load factory " +
                        serviceFactory.ServiceFactoryClassName);
            }
        } catch (Exception e) {
            throw new Exception("Factory '" +
                    serviceFactory.ServiceFactoryClassName + "' not found", e);
        }
    }
}
