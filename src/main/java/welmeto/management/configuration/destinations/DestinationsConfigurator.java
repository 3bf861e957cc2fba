/*
 * Creates, updates and deletes remoting destinations in the Flex remoting service configuration.
 * Each change edits the destination element in the DOM, saves the file, then rebuilds the live
 * destination by parsing that same element with processDestination. It then registers the result
 * with the destination manager and the remoting service config. Listing reads the live remoting
 * config rather than the XML. The inherited DOM helpers reach the document through getConfig,
 * which returns the current remoting config on each call.
 */
package welmeto.management.configuration.destinations;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welmeto.config.BaseFlexConfig;
import welmeto.config.ConfigException;
import welmeto.config.FlexRemotingServiceConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ClassLoaders;
import welmeto.v3types.core.IDestination;

public class DestinationsConfigurator extends BaseFlexConfigurator {

    public Element xmlNode;

    private static DestinationsConfigurator singleton;

    private DestinationsConfigurator() {
    }

    /**
     * The instance is built once and never replaced. Because getConfig looks up the remoting
     * config on every call, the DOM edits still follow a reloaded configuration.
     */
    public static DestinationsConfigurator getInstance(){
        if(singleton == null){
            singleton = new DestinationsConfigurator();
        }
        return singleton;
    }

    /**
     * The returned list is new, but the ServiceDestination objects in it are the ones held by the
     * live remoting config.
     */
    public ArrayList<ServiceDestination> getDestinations()throws ConfigException{
        ArrayList<ServiceDestination> serviceDestinations = new ArrayList<ServiceDestination>();
        serviceDestinations.addAll(
                ORBServerConfig.getFlexRemotingServiceConfig().getServiceDestinations().values());
        return serviceDestinations;
    }
    
        /**
         * The destination id must be free and the source must be valid before anything is built.
         * For channel "amf" and roles [admin], the element becomes destination id=..., then
         * channels/channel ref="amf", then properties/source, then security/security-constraint
         * holding roles/role admin and auth-method Custom.
         */
        public ServiceDestination create(ServiceDestination serviceDestination)throws Exception {
            validate(serviceDestination);
            checkExistance(serviceDestination.DestinationId);
    
            Document doc = getRootElement().getOwnerDocument();
            Element serviceDestinationNode = doc.createElement("destination");
            Element properties = doc.createElement("properties");
            Element source = doc.createElement("source");
            Element security = doc.createElement("security");
            Element securityConstraint = doc.createElement("security-constraint");
            Element roles = doc.createElement("roles");
            Element channels = doc.createElement("channels");
    
            source.setTextContent(serviceDestination.ServiceId);
            // The literal "default channel" means no channels element is written at all. Any other
            // value is written as the ref of a single channel, placed before properties.
            if(!serviceDestination.Channel.equals("default channel")){
                Element channelElement = doc.createElement("channel");
                channelElement.setAttribute("ref", serviceDestination.Channel);
                channels.appendChild(channelElement);
                serviceDestinationNode.appendChild(channels);
            }
    
            for (int i = 0; i < serviceDestination.Roles.size(); i++){
                Element roleElement = doc.createElement("role");
                roleElement.setTextContent(serviceDestination.Roles.get(i));
                roles.appendChild(roleElement);
            }
            serviceDestinationNode.setAttribute("id", serviceDestination.DestinationId);    
            properties.appendChild(source);
            serviceDestinationNode.appendChild(properties);
            
            // A security section is attached only when at least one role is given. With no roles,
            // the security elements built above stay unattached.
            if(serviceDestination.Roles.size() > 0){
                securityConstraint.appendChild(roles);
                Element authMethodElement = doc.createElement("auth-method");
                authMethodElement.setTextContent("Custom");
                securityConstraint.appendChild(authMethodElement);
                security.appendChild(securityConstraint);
                serviceDestinationNode.appendChild(security);
            }
    
            Element root = getRootElement();
    
            root.appendChild(serviceDestinationNode);
    
            // The save result is ignored, so the node is still parsed and registered live even if
            // writing the file failed.
            saveConfig();
            IDestination dest = new FlexRemotingServiceConfig().processDestination(ORBServerConfig.getORBConfig(), serviceDestination.DestinationId, serviceDestinationNode);
            ORBConfig.getORBConfig().getDataServices().getDestinationManager().addDestination(serviceDestination.DestinationId, dest);
            ORBServerConfig.getFlexRemotingServiceConfig().addServiceDestination(serviceDestination);
            return serviceDestination;
        }
    
        /**
         * Rewrites the stored destination element in place from the new values, then replaces the
         * live destination under the new id.
         */
        public void update(ServiceDestination serviceDestination, ServiceDestination newServiceDestination)throws Exception {
            if (isReadOnly(serviceDestination)) {
                throw new Exception("Destination can't be updated");
            }

            // The duplicate check runs only on a rename, because the destination being edited
            // would otherwise match its own id.
            if(!serviceDestination.DestinationId.equals(newServiceDestination.DestinationId)) {
                checkExistance(newServiceDestination.DestinationId);
            }
    
            validate(newServiceDestination);
            
            Element serviceDestinationNode = findDestination(serviceDestination.DestinationId);
            Document doc = serviceDestinationNode.getOwnerDocument();
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element node = null;
            // Expects properties/source to exist; without it the lookup yields null and
            // setTextContent throws NullPointerException.
            node = (Element)xpath.evaluate("./properties/source", serviceDestinationNode, XPathConstants.NODE);
            node.setTextContent(newServiceDestination.ServiceId);
    
            serviceDestinationNode.setAttribute("id", newServiceDestination.DestinationId);
    
            // There are three cases. Existing channels with the default channel are removed.
            // Existing channels with another channel have their first channel retargeted, or a new
            // one created. With no channels and a non-default channel, a new channels element
            // holds one channel. The default channel with no channels needs no change.
            Element channelsElement = (Element)xpath.evaluate("./channels", serviceDestinationNode, XPathConstants.NODE);
            if(channelsElement != null){
                if(newServiceDestination.Channel.equals("default channel")){
                    serviceDestinationNode.removeChild(channelsElement);
                }else{
                    Element channelElement = (Element)xpath.evaluate("./channel", channelsElement, XPathConstants.NODE);
                    if(channelElement != null){
                        channelElement.setAttribute("ref", newServiceDestination.Channel);
                    }else{
                        channelElement = doc.createElement("channel");
                    }
                    channelElement.setAttribute("ref", newServiceDestination.Channel);
                    // appendChild moves an existing child to the end, so for channels [a, b] and
                    // new channel c, a is retargeted and the result is [b, c].
                    channelsElement.appendChild(channelElement);
                }
            }
            else if(!newServiceDestination.Channel.equals("default channel")){
                channelsElement = doc.createElement("channels");
                Element channelElement = doc.createElement("channel");
                channelElement.setAttribute("ref", newServiceDestination.Channel);
                channelsElement.appendChild(channelElement);
                serviceDestinationNode.appendChild(channelsElement);
            }
    
            Element securityElement = (Element)xpath.evaluate("./security", serviceDestinationNode, XPathConstants.NODE);
            // With roles given, the security, security-constraint and roles path is found or
            // created one level at a time. Old role elements are then removed, so the new list
            // replaces the old roles rather than merging with them.
            if (newServiceDestination.Roles.size() > 0) {
                Element constraintElement;
                if (securityElement != null) {
                    constraintElement = (Element) xpath.evaluate("./security-constraint", securityElement, XPathConstants.NODE);
                } else {
                    securityElement = doc.createElement("security");
                    constraintElement = doc.createElement("security-constraint");
                    securityElement.appendChild(constraintElement);
                    serviceDestinationNode.appendChild(securityElement);
                }
                
                Element rolesElement; 
                if (constraintElement != null) {
                    rolesElement = (Element) xpath.evaluate("./roles", constraintElement, XPathConstants.NODE);
                } else {
                    constraintElement = doc.createElement("security-constraint");
                    rolesElement = doc.createElement("roles");
                    constraintElement.appendChild(rolesElement);
                    securityElement.appendChild(constraintElement);
                }

                if (rolesElement == null) {
                    rolesElement = doc.createElement("roles");
                    constraintElement.appendChild(rolesElement);
                } else {
                    // Every role element found here is removed before any new role is appended, so
                    // only the new roles remain.
                    NodeList toRemoveNodes = (NodeList) xpath.evaluate("./role", rolesElement, XPathConstants.NODESET);
                    for (int i = 0; i < toRemoveNodes.getLength(); i++ ) {
                        rolesElement.removeChild(toRemoveNodes.item(i));
                    }
                }

                for (int j = 0; j < newServiceDestination.Roles.size(); j++){
                    Element role = doc.createElement("role");
                    role.setTextContent(newServiceDestination.Roles.get(j));
                    rolesElement.appendChild(role);
                }
            } else {
                // Fails silently when the destination has no security section
                try{
                    // The whole security-constraint, with all of its roles, is removed here.
                    Element constraint = (Element)xpath.evaluate("./security-constraint", securityElement, XPathConstants.NODE);
                    // A missing security-constraint makes removeChild throw, and that exception is
                    // swallowed too. In either case the security element itself is kept.
                    securityElement.removeChild(constraint);
                } catch (Exception e) {}
            }

            saveConfig();
            // The live destination and its alias move to the new id. updateServiceDestination
            // receives the new values together with the old id.
            ServiceRegistry.removeMapping(serviceDestination.DestinationId);
            ORBConfig.getORBConfig().getDataServices().getDestinationManager().removeDestination(serviceDestination.DestinationId);
            // The edited DOM element is parsed again, so the live destination reflects exactly
            // what was written to the document.
            IDestination dest = new FlexRemotingServiceConfig().processDestination(ORBServerConfig.getORBConfig(), newServiceDestination.DestinationId, serviceDestinationNode);
            ORBConfig.getORBConfig().getDataServices().getDestinationManager().addDestination(newServiceDestination.DestinationId, dest);
            ORBServerConfig.getFlexRemotingServiceConfig().updateServiceDestination(newServiceDestination, serviceDestination.DestinationId);
        }
    
        /**
         * The flag is read from the object the caller passes in, not from the XML.
         */
        private boolean isReadOnly(ServiceDestination serviceDestination) {
            return serviceDestination.ReadOnly;
        }
    
        /**
         * The inherited delete removes the element, saves, and drops the live destination. It
         * throws first if the id is not found, in which case the alias and remoting entry are left
         * in place.
         */
        public void delete(ServiceDestination serviceDestination) throws Exception {
            delete(serviceDestination.DestinationId);
            ServiceRegistry.removeMapping(serviceDestination.DestinationId);
            ORBServerConfig.getFlexRemotingServiceConfig().deleteServiceDestination(serviceDestination.DestinationId);
        }
    
        /**
         * A source of "*" is accepted without loading any class. As in the serializer check, the
         * inner "Unable to load" exception is caught and rewrapped as "not found". Null ids or
         * sources throw NullPointerException.
         */
        private void validate(ServiceDestination serviceDestination)throws Exception {
            if (serviceDestination.DestinationId.equals("")) {
                throw new Exception("Destination id not defined");
            } if (serviceDestination.ServiceId.equals("")) {
                throw new Exception("Destination source not defined");
            }
    
            try{
                if(!serviceDestination.ServiceId.equals("*") && ClassLoaders.loadClass(serviceDestination.ServiceId) == null) {
                    throw new Exception("Unable to load class " + serviceDestination.ServiceId);
                }
            } catch (Exception e) {
                throw new Exception("Class '" + serviceDestination.ServiceId + "' not found", e);
            }
        }

    /**
     * Points every inherited lookup, edit and save at the remoting service config and its
     * document.
     */
    @Override
    protected BaseFlexConfig getConfig() throws ConfigException {
        return ORBServerConfig.getFlexRemotingServiceConfig();
    }

}
