/*
 * Lists, creates, updates and deletes service alias entries in the named-services XML config, then
 * saves the whole ORB config and mirrors each change into ServiceRegistry. Each entry is a service
 * element with a name child holding the alias and a serviceId child holding the service class.
 * Lookups by alias go through findService and checkExistance, which compare trimmed name text.
 * validateAlias checks that the service class loads before anything is written. Aliases whose
 * service lies under the welmeto.security, welmeto.dispatch or welmeto.handler prefixes are
 * treated as read-only.
 */
package welmeto.management.configuration.servicealiasing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welmeto.config.NamedServicesConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ClassLoaders;

public class ServiceAliasingConfigurator {

    /**
     * Both fields are captured once at construction; a config reload builds a new singleton.
     */
    public NamedServicesConfig servicesConfig = ORBServerConfig
            .getNamedServicesConfig();
    public Node xmlNode = servicesConfig.getConfigNode();

    private static ServiceAliasingConfigurator singleton;

    private ServiceAliasingConfigurator() {
        // do nothing
    }

    public static ServiceAliasingConfigurator getInstance() {
        // The cached instance is replaced whenever the config object returned now is a different
        // object from the one it captured, compared by identity.
        if (singleton == null || singleton.servicesConfig != ORBServerConfig.getNamedServicesConfig()) {
            singleton = new ServiceAliasingConfigurator();
        }

        return singleton;
    }

    public ArrayList<ServiceAlias> getServiceAliases() {
        ArrayList<Node> xmlNodeList = new ArrayList<Node>();
        Node sibNode = xmlNode.getFirstChild();
        // Only direct children named service are collected; other nodes, such as whitespace text,
        // are skipped.
        while (sibNode != null) {
            if (sibNode.getNodeName().equals("service")) {
                xmlNodeList.add(sibNode);
            }
            sibNode = sibNode.getNextSibling();
        }

        ArrayList<ServiceAlias> serviceAliasList = new ArrayList<ServiceAlias>();
        for (Node xmlChildNode : xmlNodeList) {

            String serviceId = null;
            String name = null;

            Node _sibNode = xmlChildNode.getFirstChild();
            while (_sibNode != null) {
                if (_sibNode.getNodeName().equals("serviceId")) {
                    serviceId = _sibNode.getTextContent();
                } else if (_sibNode.getNodeName().equals("name")) {
                    name = _sibNode.getTextContent();
                }

                // Scanning stops as soon as both values are set, so later name or serviceId
                // children are ignored; a child that is missing entirely leaves its value null.
                if (serviceId != null && name != null) {
                    _sibNode = null;
                } else {
                    _sibNode = _sibNode.getNextSibling();
                }
            }

            ServiceAlias serviceAlias = new ServiceAlias(serviceId, name);

            // Uses the same three prefixes as IsReadOnly, so the flag shown here agrees with what
            // update refuses.
            if (serviceAlias.Service.startsWith("welmeto.security.")
                    || serviceAlias.Service.startsWith("welmeto.dispatch.")
                    || serviceAlias.Service.startsWith("welmeto.handler.")) {
                serviceAlias.ReadOnly = true;
            }

            serviceAliasList.add(serviceAlias);
        }

        // Sorting puts editable aliases first: alias b for a service outside those prefixes comes
        // before alias a for a welmeto.security service.
        Collections.sort(serviceAliasList, new ServiceAliasComparator());

        return serviceAliasList;
    }

    public ServiceAlias create(ServiceAlias serviceAlias) throws Exception {
        validateAlias(serviceAlias);

        checkExistance(serviceAlias);

        Document doc = xmlNode.getOwnerDocument();
        Node serviceNode = doc.createElement("service");
        Node aliasNode = doc.createElement("name");
        Node serviceIdNode = doc.createElement("serviceId");

        aliasNode.setTextContent(serviceAlias.Alias);
        serviceIdNode.setTextContent(serviceAlias.Service);

        serviceNode.appendChild(aliasNode);
        serviceNode.appendChild(serviceIdNode);

        xmlNode.appendChild(serviceNode);

        // The registry gets the new mapping only after the save returns, so a failed save leaves
        // the registry unchanged even though the DOM already holds the new element.
        ORBConfig.getORBConfig().saveConfig();

        ServiceRegistry.addMapping(serviceAlias.Alias, serviceAlias.Service);

        return serviceAlias;
    }

    public void update(ServiceAlias serviceAlias, ServiceAlias newServiceAlias)
            throws Exception {
        // The read-only test looks at the old entry's service. The clash check on the new alias
        // runs only when the alias differs, so keeping the same alias does not collide with
        // itself.
        if (IsReadOnly(serviceAlias)) {
            throw new Exception("System alias can't be updated");
        }

        if (!Objects.equals(serviceAlias.Alias, newServiceAlias.Alias)) {
            checkExistance(newServiceAlias);
        }

        validateAlias(newServiceAlias);

        Node serviceAliasNode = findService(serviceAlias);

        // Every name and serviceId child of the found entry is overwritten, not just the first of
        // each.
        Node node = serviceAliasNode.getFirstChild();
        while (node != null) {
            if (node.getNodeName().equals("name")) {
                node.setTextContent(newServiceAlias.Alias);
            } else if (node.getNodeName().equals("serviceId")) {
                node.setTextContent(newServiceAlias.Service);
            }

            node = node.getNextSibling();
        }

        ORBConfig.getORBConfig().saveConfig();

        // On a rename the old mapping is dropped before the new one is added; otherwise addMapping
        // is called with the same alias and the new service.
        if (!Objects.equals(serviceAlias.Alias, newServiceAlias.Alias)) {
            ServiceRegistry.removeMapping(serviceAlias.Alias);
        }
        ServiceRegistry.addMapping(newServiceAlias.Alias, newServiceAlias.Service);
    }

    private boolean IsReadOnly(ServiceAlias serviceAlias) {
        return serviceAlias.Service.startsWith("welmeto.security.")
                || serviceAlias.Service.startsWith("welmeto.dispatch.")
                || serviceAlias.Service.startsWith("welmeto.handler.");
    }

    public void delete(ServiceAlias serviceAlias) throws Exception {
        // findService throws when the alias is absent, so in that case nothing is removed or
        // saved.
        Node serviceAliasNode = findService(serviceAlias);
        xmlNode.removeChild(serviceAliasNode);

        ORBConfig.getORBConfig().saveConfig();

        ServiceRegistry.removeMapping(serviceAlias.Alias);
    }

    private Node findService(ServiceAlias serviceAlias) throws Exception {

        // Walks every child, text nodes included; text nodes have no children, so only elements
        // can match.
        NodeList children = xmlNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node serviceAliasNode = children.item(i);

            for (Node nameNode = serviceAliasNode.getFirstChild(); nameNode != null; nameNode = nameNode
                    .getNextSibling()) {
                if (nameNode.getNodeName().equals("name")
                        && nameNode.getTextContent().trim()
                        .equals(serviceAlias.Alias)) {
                    return serviceAliasNode;
                }
            }
        }

        throw new Exception("Alias " + serviceAlias.Alias + " not found");
    }

    private void checkExistance(ServiceAlias serviceAlias) throws Exception {
        Node sibNode = xmlNode.getFirstChild();
        Node node;
        Node subnode;

        while (sibNode != null) {
            node = sibNode;

            // Only element children are inspected. A trimmed name equal to the alias counts as a
            // clash, so stored text ' foo ' blocks the alias foo.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                subnode = node.getFirstChild();
                while (subnode != null) {
                    if (subnode.getNodeName().equals("name")
                            && subnode.getTextContent().trim()
                            .equals(serviceAlias.Alias)) {
                        throw new Exception("Alias " + serviceAlias.Alias
                                + " already exists");
                    }

                    subnode = subnode.getNextSibling();
                }
            }

            sibNode = sibNode.getNextSibling();
        }
    }

    private void validateAlias(ServiceAlias serviceAlias) throws Exception {

        if (serviceAlias.Alias.equals("")) {
            throw new Exception("Alias not defined");
        }

        if (serviceAlias.Service.equals("")) {
            throw new Exception("Service name not defined");
        }

        // Any failure here, including the null-class exception thrown just inside, is rewrapped as
        // a not-found message with the original exception as its cause.
        try {
            if (ClassLoaders.loadClass(serviceAlias.Service) == null) {
                throw new Exception("Unable to load service " + serviceAlias.Service);
            }
        } catch (Exception e) {
            throw new Exception("Service '" + serviceAlias.Service + "' not found", e);
        }
    }

}
