/*
 * Manages messaging destinations in the flex messaging service configuration. create and update
 * build a destination element with an id attribute and properties and channels children, and
 * initialise the message-service-handler named in the properties through
 * initDestinationServiceHandler. Only after saveConfig succeeds do they register the runtime
 * MessagingDestination with the DestinationManager and the flex messaging service config. delete
 * runs the base-class deletion and then drops the service-config entry. The instance is created on
 * the first getInstance call and reused, with no locking.
 */
package welmeto.management.configuration.destinations;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.BaseFlexConfig;
import welmeto.config.ConfigException;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.messaging.FlexMessagingDestination;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.util.HashClassConvertor;
import welmeto.v3types.core.DestinationManager;

public class MessagingDestinationConfigurator extends BaseFlexConfigurator {
    
    public Element xmlNode; 

    private MessagingDestinationConfigurator() {
    }

    private static MessagingDestinationConfigurator singleton = null;

    public static MessagingDestinationConfigurator getInstance() {
        if (singleton == null)
            singleton = new MessagingDestinationConfigurator();
        return singleton;
    }

    /**
     *
     * @brief create new flex messaging destination
     * @param scope messaging destination
     * @return inserted messaging destination
     * @throws FlexConfiguratorException
     * @throws ConfigException
     */
    public FlexMessagingDestination create(FlexMessagingDestination scope)
            throws FlexConfiguratorException, ConfigException {
        // The result is discarded; the call only lets a ConfigException surface before any check
        // or document work.
        getConfig();
        // The existence check runs before validate, so a duplicate id is reported ahead of the
        // empty-id and empty-channel checks.
        checkExistance(scope.destinationId);
        validate(scope);
        Document doc = getConfig().getDocument();
        Element destinationElement = doc.createElement("destination");
        destinationElement.setAttribute("id", scope.destinationId);
        destinationElement.appendChild(getPropertiesElement(scope.properties,
                doc));
        destinationElement.appendChild(getChannelsElement(scope.channel, doc));
        MessagingDestination messagingDestination = scope
                .getMessagingDestination();

        // The handler is initialised before the element is attached, so a failure here leaves the
        // document untouched and the built element is dropped.
        if (!getConfig().initDestinationServiceHandler(messagingDestination))
            throw new FlexConfiguratorException
                    ("Unable to create messaging destination " +
                             scope.destinationId);

        // The element is attached before saving so the saved document includes it; if the save
        // fails it stays in the in-memory document while the exception is thrown.
        getRootElement().appendChild(destinationElement);
        // Runtime registration happens only after a successful save.
        if (saveConfig()) {
            ORBConfig.getORBConfig().getDataServices().getDestinationManager()
                     .addDestination(messagingDestination.getName(),
                                     messagingDestination);
            ORBServerConfig.getFlexMessagingServiceConfig()
                           .addFlexMessagingDestination(scope);
        }
        else throw new FlexConfiguratorException
                ("Unable to create messaging destination " +
                         scope.destinationId);
        return scope;
    }

    @Override
    public void delete(String destinationId) throws Exception {
        // The service-config entry is removed only if the base deletion returns without throwing.
        super.delete(destinationId);
        ORBServerConfig.getFlexMessagingServiceConfig()
                       .deleteFlexMessagingDestination(destinationId);
    }

    public FlexMessagingDestination update(FlexMessagingDestination scope, String oldDestinationId)
            throws FlexConfiguratorException, ConfigException {
        getConfig();
        // The existence check runs only on a rename; Objects.equals also treats two null ids as
        // unchanged.
        if(!Objects.equals(scope.destinationId, oldDestinationId)) checkExistance(scope.destinationId);
        DestinationManager destinationManager = 
                ORBConfig.getORBConfig().getDataServices().getDestinationManager();
        Document doc = getConfig().getDocument();
        Element destinationElement = findDestination(oldDestinationId);
        MessagingDestination oldDestination = 
                (MessagingDestination)destinationManager.getDestination(oldDestinationId);
        if (oldDestination == null) throw new FlexConfiguratorException("No messaging destination");
        // Compared with the requested handler; a destination with no handler set, or a request
        // naming none (the console's scopes of in-memory destinations), keeps its handler.
        String oldServiceHandler = (String)oldDestination.getProperties().get("message-service-handler");
        String newServiceHandler = (String)scope.properties.get("message-service-handler");
        Boolean hasServiceHandlerError = false;
        // For example, a handler of "A" with "B" requested stores "B" and initialises it; if that
        // fails, "A" is put back and the update throws before any XML is touched.
        if(oldServiceHandler != null && newServiceHandler != null &&
            !oldServiceHandler.equals(newServiceHandler))
        {
            oldDestination.getProperties().put("message-service-handler", newServiceHandler);
            if(!getConfig().initDestinationServiceHandler(oldDestination))
                hasServiceHandlerError = true;
        }
        if(hasServiceHandlerError)
        {
            oldDestination.getProperties().put("message-service-handler", oldServiceHandler);
            throw new FlexConfiguratorException("Wrong service handler " + newServiceHandler);
        }
        destinationElement.setAttribute("id", scope.destinationId);
        /*
         * find the <properties> and <channels> children to replace
         */
        Node toDeleteProp = null; 
        Node toDeleteChannel = null;
        // The break fires once both a properties and a channels child have been seen, so later
        // children are not examined.
        for(Node node = destinationElement.getFirstChild(); 
            node != null;
            node = node.getNextSibling())
        {
            if(node.getNodeName().equals("properties")) toDeleteProp = node;
            else if(node.getNodeName().equals("channels")) toDeleteChannel = node;
            if(toDeleteChannel != null && toDeleteProp != null) break;   
        }
        // The new children are appended at the end, so after an update they follow any other
        // children of the destination element.
        destinationElement.removeChild(toDeleteProp);
        destinationElement.appendChild(getPropertiesElement(scope.properties,
                                                            doc));
        destinationElement.removeChild(toDeleteChannel);
        destinationElement.appendChild(getChannelsElement(scope.channel, doc));
        if(saveConfig()){
            // Removing the old key before adding the new one keeps the destination registered when
            // the id is unchanged; the reverse order would drop it.
            oldDestination.setName(scope.destinationId);
            oldDestination.setChannelName(scope.channel);
            oldDestination.setProperties(HashClassConvertor.deepConvert(scope.properties));
            destinationManager.removeDestination(oldDestinationId);
            destinationManager.addDestination(scope.destinationId, oldDestination);
            ORBServerConfig.getFlexMessagingServiceConfig().updateFlexMessagingDestination(oldDestinationId ,scope);
        }
        else 
        {
            // On a failed save only the handler property is restored; the XML edits stay in the
            // in-memory document and an exception is thrown.
            oldDestination.getProperties().put("message-service-handler", oldServiceHandler);
            throw new FlexConfiguratorException
                    ("Unable to update messaging destination " +
                             scope.destinationId);
        }
        return scope;
    }

    /**
     * Builds a channels element holding a single channel whose ref attribute is the given name.
     */
    private Element getChannelsElement(String channel, Document doc) {
        Element el = doc.createElement("channels");
        Element element = doc.createElement("channel");
        element.setAttribute("ref", channel);
        el.appendChild(element);
        return el;
    }

    private Element getPropertiesElement(Map properties, Document doc) {
        Element root = doc.createElement("properties");
        fillPropertiesElement(root, properties, doc);
        return root;
    }

    /**
     * Recursion turns each map key into a child element: a String becomes text, a Map becomes
     * nested children, and a HashMap array becomes one sibling element per map, all sharing the
     * key's name. For example, {a:"x", d:[{e:"1"},{e:"2"}]} gives
     * <a>x</a><d><e>1</e></d><d><e>2</e></d>. A value of any other type yields an empty element.
     */
    private void fillPropertiesElement(Element root, Map props, Document doc) {
        Set<String> keys = props.keySet();
        for (String key : keys) {
            Object property = props.get(key);
            Element element = doc.createElement(key);
            if (property instanceof String) {
                element.setTextContent((String) property);
            } 
            else if(property instanceof Map){
                fillPropertiesElement(element, (Map)property, doc);
            }
            else if(property instanceof HashMap[]){
                // Each map is written into the current element, which is then appended and
                // replaced by a fresh one. The continue skips the append below, because the last
                // fresh element is empty. An empty array appends nothing.
                for(HashMap touple : (HashMap[])property){
                    fillPropertiesElement(element, touple, doc);
                    root.appendChild(element);
                    element = doc.createElement(key);
                }
                continue;
            }
            root.appendChild(element);

        }
    }

    /**
     * Only emptiness is checked; a null id or channel throws NullPointerException from isEmpty.
     */
    private void validate(FlexMessagingDestination scope)
            throws FlexConfiguratorException {
        if (scope.destinationId.isEmpty())
            throw new FlexConfiguratorException("Destination id not defined");
        if (scope.channel.isEmpty())
            throw new FlexConfiguratorException("Destination chennal not defined");

    }

    @Override
    protected BaseFlexConfig getConfig() throws ConfigException {
        return ORBServerConfig.getFlexMessagingServiceConfig();
    }

}
