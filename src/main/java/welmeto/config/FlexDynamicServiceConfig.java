/*
 * Regenerates an XML file of remoting destinations from services found by a scan, and adds or
 * removes a service-include entry for that file in the Flex services configuration files. Both
 * preConfig and saveConfig call regenerateServices. That method first collects the ids of the
 * destinations that are already configured, then gives each scanned service an id that does not
 * clash with them. It writes the result with saveDestinations and then calls processInclude on
 * each services file. The destinationsIds list is shared state: it is rebuilt on each run where
 * class inspection is on, and emptied when it is off.
 */
package welmeto.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.management.configuration.destinations.DestinationsConfigurator;
import welmeto.management.configuration.destinations.ServiceDestination;
import welmeto.rds.internal.RDSServiceScanner;
import welmeto.rds.internal.ServiceNamePosition;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Generates the configuration file with the dynamically found remoting services and
 * adds or removes its include in the Flex services configuration files.
 */
public class FlexDynamicServiceConfig extends FlexRemotingServiceConfig {

    /**
     * Ids of the known destinations, both the configured and the generated ones.
     */
    public ArrayList<String> destinationsIds = new ArrayList<String>();

    @Override
    public String getConfigFileName() {
        // Names the generated file, the same one that processInclude references in the
        // service-include entry.
        return DYNAMIC_SERVICES_FILE;
    }

    /**
     * The file with the generated destinations.
     */
    private final static String DYNAMIC_SERVICES_FILE = "dynamic-remoting-config.xml";

    private static String getDynamicServicesFilePath() {
        // Places the generated file in the Flex configuration directory, beside
        // services-config.xml and the other files that processInclude edits.
        return ORBServerConfig.getORBConfig().getFlexConfigPath() + File.separator + DYNAMIC_SERVICES_FILE;
    }

    @Override
    public void preConfig() {
        // Regenerating before configuration brings the generated file and the include entries in
        // line with the current inspection setting.
        regenerateServices();
    }

    /**
     * Writes the dynamic services file from the scanned services when class inspection is enabled,
     * otherwise deletes it, and then updates the include entries in the services configuration files.
     */
    public void regenerateServices() {
        CodegenConfig config = ORBServerConfig.getORBConfig().getCodegenConfig();
        String flexPath = ORBServerConfig.getORBConfig().getFlexConfigPath() + File.separator;
        // This flag picks between writing the generated file and adding its include, or deleting
        // the file and removing its include.
        boolean doInspect = config.isInspectAllClassesForFlashBuilder();
        if (doInspect)
        {
            destinationsIds = new ArrayList<String>();//for not to produce the same destination entries in the same config file
            ArrayList<ServiceDestination> staticDestinations;
            try {
                // Configured destinations are listed first so that their ids are reserved; a
                // ConfigException leaves nothing reserved and the scan is still processed.
                staticDestinations = DestinationsConfigurator.getInstance().getDestinations();
            } catch (ConfigException e) {
                staticDestinations = new ArrayList<ServiceDestination>();
            }
            for (ServiceDestination destination : staticDestinations) {
                destinationsIds.add(destination.DestinationId);
            }
            StringBuilder dynamicServicesConfig = new StringBuilder();
            dynamicServicesConfig.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            dynamicServicesConfig.append("<service id=\"dynamic-service\" class=\"welmeto.v3types.core.RemotingHandler\" messageTypes=\"flex.messaging.messages.RemotingMessage\">\n");
            dynamicServicesConfig.append("\t<adapters />\n");
            dynamicServicesConfig.append(" \t<default-channels>\n");
            dynamicServicesConfig.append("\t\t<channel ref=\"my-amf\"/>\n");
            dynamicServicesConfig.append("\t\t<channel ref=\"my-secure-amf\"/>\n");
            dynamicServicesConfig.append("\t</default-channels>\n\n");
            List<ServiceNamePosition> services;
            try {
                // If the scan fails, the method logs the error and returns before anything is
                // written, so the old generated file and the include entries stay unchanged.
                services = RDSServiceScanner.getServices();
            } catch (IOException e) {
                if (Log.isLogging(EXCEPTION)) {
                    Log.log(EXCEPTION, "Exception while processing RDS services", e);
                }
                return;
            }

            for (ServiceNamePosition serviceInfo : services) {
                // The id is the short name plus "Service". If it is taken, the lowest free numeric
                // suffix from 2 up is added: for shortName "Foo", when FooService and FooService2
                // both exist, the id becomes FooService3.
                String destinationId = serviceInfo.shortName + "Service";
                if (destinationsIds.contains(destinationId)) {
                    int suffix = 2;
                    while (destinationsIds.contains(destinationId + suffix)) {
                        suffix = suffix + 1;
                    }
                    destinationId = destinationId + suffix;
                }
                // Each id is recorded at once, so two scanned services with the same short name
                // also get distinct ids.
                destinationsIds.add(destinationId);
                addDestinationToFile(dynamicServicesConfig, serviceInfo.serviceName, destinationId);
            }
            dynamicServicesConfig.append("</service>\n");
            saveDestinations(dynamicServicesConfig.toString());
        } else {
            // With inspection off, the generated file is deleted and no ids are kept.
            new File(getDynamicServicesFilePath()).delete();
            destinationsIds.clear();
        }
        try {
            // services-config.xml is processed first; any exception it raises goes to the outer
            // catch, and welmeto-services-config.xml is then not processed at all.
            processInclude(flexPath + "services-config.xml", doInspect);
            try
            {
                processInclude(flexPath + "welmeto-services-config.xml", doInspect);
            }
            catch (FileNotFoundException fnfe) {
                // A missing welmeto-services-config.xml is logged only at INFO level and is not
                // treated as an error.
                if ( Log.isLogging(INFO)) Log.log(INFO, "Unable to locate WEB-INF/flex/welmeto-services-config.xml. Possible cause: the RTMP feature set is not installed");
            }
        } catch (Exception e) {
            if (Log.isLogging(EXCEPTION)) {
                Log.log(EXCEPTION, e);
            }
        }
    }

        /*
         * Adds or removes the include of the dynamic services file in the given services configuration file
         *
         * @param fileName path of the services configuration file
         *
         * @param enabled set to true to add the include, false to remove it
         */
    private static void processInclude(String fileName, boolean enabled) throws Exception {

        // The /services-config/services element must exist; when enabled, the new include is
        // appended under it.
        String xpath = "/services-config/services";
        // Matches only the include that references the generated file, so other service-include
        // entries are never touched.
        String xpathPart = xpath + "/service-include[@file-path='" + DYNAMIC_SERVICES_FILE + "']";

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off before the file is parsed.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder xmlDocumentBuilder = builderFactory.newDocumentBuilder();
        Document configDoc = xmlDocumentBuilder.parse( fileName );
        XPath xPath = XPathFactory.newInstance().newXPath();
        if (enabled) {
            // The include is added only when none is present, so repeated runs do not duplicate
            // it.
            if (xPath.evaluate(xpathPart, configDoc, XPathConstants.NODE) == null) {
                Element servicesNode = (Element) (xPath.evaluate(xpath, configDoc, XPathConstants.NODE));
                Element serviceIncludeNode = configDoc.createElement("service-include");
                serviceIncludeNode.setAttribute("file-path", DYNAMIC_SERVICES_FILE);
                servicesNode.appendChild(serviceIncludeNode);
            }
        } else {
            Element include = (Element) (xPath.evaluate(xpathPart, configDoc, XPathConstants.NODE));

            if (include != null) {
                Node parentNode = include.getParentNode();

                // The whitespace text node after the include is removed along with it, so each add
                // and remove cycle does not leave a blank line behind.
                Node sibling = include.getNextSibling();
                if (sibling != null && sibling.getNodeType() == Node.TEXT_NODE){
                    parentNode.removeChild(sibling);
                }
                
                parentNode.removeChild(include);
            }
        }

        // Normalizing merges adjacent text nodes before the document is written.
        configDoc.normalize();

        Source document = new DOMSource(configDoc);
        // The stream is opened only after parsing and editing succeed, and it overwrites the same
        // file that was read.
        FileOutputStream outputStream = new FileOutputStream(fileName);
        try {
            Result output = new StreamResult(outputStream);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indents the output by four spaces; this output property key is specific to the
            // Apache/Xalan transformer.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(document, output);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Saves destinations into the file.
     */
    private static void saveDestinations(String content) {
        try {
            // Replaces the whole generated file with the new content.
            FileWriter fileWriter = new FileWriter(getDynamicServicesFilePath());
            fileWriter.write(content);
            fileWriter.close();
        } catch (IOException ex) {
            // A write failure is logged at ERROR level, and at EXCEPTION level with the stack
            // trace, and is not rethrown, so regenerateServices goes on to update the include
            // entries.
            String errorMessage = "Unable to save dynamic destinations to file.";
            if (Log.isLogging(ERROR))
                Log.log(ERROR, errorMessage);
            if (Log.isLogging(EXCEPTION))
                Log.log(EXCEPTION, errorMessage, ex);
        }
    }

    @Override
    public void saveConfig() {
        // Saving runs the same regeneration as preConfig.
        regenerateServices();
    }

    /**
     * Adds destination generated dynamically to the string which serves as a content of destinations file.
     *
     * @param dynamicServicesFile destinations configuration file.
     * @param serviceName         service's name.
     * @param destinationId       destination id.
     */
    private static void addDestinationToFile(StringBuilder dynamicServicesFile, String serviceName, String destinationId) {
        // serviceName becomes the source property of a destination with the given id, and the
        // caller's builder grows by one destination element.
        dynamicServicesFile.append("\t<destination id=\"").append(destinationId).append("\">\n");
        dynamicServicesFile.append("\t\t<properties>\n");
        dynamicServicesFile.append("\t\t<source>").append(serviceName).append("</source>\n");
        dynamicServicesFile.append("\t\t</properties>\n");
        dynamicServicesFile.append("\t</destination>\n\n");
    }

}
