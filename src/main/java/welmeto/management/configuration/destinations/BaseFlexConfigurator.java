/*
 * Holds the DOM steps shared by Flex destination configurators. Each subclass supplies its own
 * config through getConfig, and every lookup and edit here works on the direct children of that
 * config's document element, matched by their id attribute. Deleting a destination removes its
 * element, saves the file, and drops the live destination from the destination manager.
 */
package welmeto.management.configuration.destinations;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.BaseFlexConfig;
import welmeto.config.ConfigException;
import welmeto.config.ORBConfig;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

abstract public class BaseFlexConfigurator {

    protected abstract BaseFlexConfig getConfig() throws ConfigException;

    /**
     * saveConfig reports an IOException by returning false, and that result is ignored here, so
     * the live destination is removed even when the file could not be written.
     */
    public void delete(String destinationId) throws Exception {
        Element destinationNode = findDestination(destinationId);
        getRootElement().removeChild(destinationNode);

        saveConfig();
    
        ORBConfig.getORBConfig().getDataServices().getDestinationManager().removeDestination(destinationId);
    }

    /**
     * Throws FlexConfiguratorException where findDestinationNode would return null, so callers can
     * rely on a non-null element.
     */
    protected Element findDestination(String destinationId) throws FlexConfiguratorException, ConfigException {
        Element destinationNode = findDestinationNode(destinationId);
        if (destinationNode == null) {
            throw new FlexConfiguratorException("Destination " + destinationId + " not found");
        }
        return destinationNode;
    }

    protected void checkExistance(String destinationId) throws FlexConfiguratorException, ConfigException {
        if (findDestinationNode(destinationId) != null) {
            throw new FlexConfiguratorException("Destination '" + destinationId + "' already exists");
        }
    }

    protected Element getRootElement() throws ConfigException{
        return getConfig().getDocument().getDocumentElement();
    }

    /**
     * Only IOException is turned into a logged false result. A ConfigException, including one
     * thrown by getConfig while building the log message, still propagates to the caller.
     */
    protected Boolean saveConfig() throws ConfigException {
        try {
            getConfig().saveConfig();
            return true;
        } catch (IOException e) {
            if(Log.isLogging(ILoggingConstants.EXCEPTION))
                {
                    Log.log(ILoggingConstants.EXCEPTION, "Unable to save " + getConfig().getConfigFileName(), e);
                }       
            return false;
        }
    }

    /**
     * Only direct element children of the root are scanned, and the first one whose id equals
     * destinationId is returned.
     */
    private Element findDestinationNode(String destinationId) throws ConfigException {
        for (Node node = getRootElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getAttribute("id").equals(destinationId)) {
                return (Element) node;
            }
        }
        return null;
    }
}
