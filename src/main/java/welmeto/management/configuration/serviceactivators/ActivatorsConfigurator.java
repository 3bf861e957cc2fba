/*
 * Manages activator entries in the server's activator configuration, keeping the XML document and
 * the running activator map in step. getList reads the live map from Activators, while add, update
 * and remove edit the DOM through the base Configurator helpers and then change the running map or
 * config. Each entry is an activator element with an activationModeName child, the key that
 * elementEqual matches on, and a className child naming the implementation. One shared instance
 * comes from getInstance.
 */
package welmeto.management.configuration.serviceactivators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.activation.Activators;
import welmeto.activation.IActivator;
import welmeto.config.ActivatorsConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.Configurator;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ActivatorsConfigurator extends Configurator<ActivatorsConfig, ActivatorDescription> {

    @Override
    protected ActivatorsConfig getConfig() {
        return ORBServerConfig.getActivatorsConfig();
    }

    private static ActivatorsConfigurator singleton;

    private ActivatorsConfigurator() {
        // do nothing
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ActivatorsConfigurator getInstance() {
        if (singleton == null) {
            singleton = new ActivatorsConfigurator();
        }

        return singleton;
    }

    @Override
    protected String getEachName() {
        // Element name of each entry, matching the activator element that add creates.
        return "activator";
    }

    /**
     * Builds one description per map key, pairing the mode with the class name of its registered
     * activator; order follows the map's key iteration.
     */
    public List<ActivatorDescription> getList() {
        Map<String, IActivator> map = Activators.getActivators();

        ArrayList<ActivatorDescription> arr = new ArrayList<ActivatorDescription>(map.size());

        for (String s : map.keySet()) {
            ActivatorDescription a = new ActivatorDescription(s, map.get(s)
                    .getClass().getName());
            arr.add(a);
        }

        return arr;
    }

    public ActivatorDescription add(ActivatorDescription activator) throws IOException {
        Document doc = getConfigNode().getOwnerDocument();
        Node e = doc.createElement("activator");
        Node emode = doc.createElement("activationModeName");
        Node eclazz = doc.createElement("className");

        emode.setTextContent(activator.getActivationMode());
        eclazz.setTextContent(activator.getActivatorName());

        // Whitespace text nodes placed between the children indent the element when the document
        // is written out.
        e.appendChild(doc.createTextNode("\n  "));
        e.appendChild(emode);
        e.appendChild(doc.createTextNode("\n  "));
        e.appendChild(eclazz);
        e.appendChild(doc.createTextNode("\n  "));

        insertNode(e, true);

        // The running config learns of the new mode only after insertNode returns, so a failure
        // there leaves the config untouched.
        getConfig().configureActivator(activator.getActivationMode(),
                activator.getActivatorName());

        return activator;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void update(ActivatorDescription activator,
                       ActivatorDescription newActivator) throws Exception {
        Node node = super.findNode(activator.getActivationMode());

        // An unknown mode is only logged at ERROR level, and the method returns without changing
        // the XML or the map.
        if (node == null) {
            if (Log.isLogging(ILoggingConstants.ERROR)) {
                Log.log(ILoggingConstants.ERROR, String.format("%s not found!", activator));
            }

            return;
        }

        Document doc = getConfigNode().getOwnerDocument();


        // Finds the first activationModeName child. If there is none, one is created, and its
        // placeholder whitespace is replaced by setTextContent below.
        Node emode = null, sibEmode = node.getFirstChild();
        while (sibEmode != null) {
            if (sibEmode.getNodeName().equals("activationModeName")) {
                emode = sibEmode;
                break;
            }
            sibEmode = sibEmode.getNextSibling();
        }

        if (emode == null) {
            emode = doc.createElement("activationModeName");
            emode.appendChild(doc.createTextNode("\n  "));
            node.appendChild(emode);
        }

        Node eclazz = null, sibEclazz = node.getFirstChild();

        while (sibEclazz != null) {
            if (sibEclazz.getNodeName().equals("className")) {
                eclazz = sibEclazz;
                break;
            }
            sibEclazz = sibEclazz.getNextSibling();
        }

        if (eclazz == null) {
            eclazz = doc.createElement("className");
            eclazz.appendChild(doc.createTextNode("\n  "));
            node.appendChild(eclazz);
        }

        Map<String, IActivator> map = Activators.getActivators();

        // A fresh activator instance is made from the new class name before anything changes.
        IActivator a = map.get(activator.getActivationMode());
        // Only a mode that is currently registered gets a replacement instance; for an
        // unregistered mode the XML is still rewritten and saved, but the map is left alone.
        if (a != null) {
            a = (IActivator) ObjectFactories
                    .createServiceObject(newActivator.ActivatorName);
        }

        emode.setTextContent(newActivator.getActivationMode());
        eclazz.setTextContent(newActivator.getActivatorName());

        save();

        if (a == null) {
            return;
        }
        // The old key is dropped first so that renaming the mode leaves no stale entry.
        map.remove(activator.getActivationMode());

        map.put(newActivator.getActivationMode(), a);
    }

    @Override
    protected boolean elementEqual(String name, Node element) {
        // Compares the first activationModeName child's text with name exactly, without trimming,
        // so surrounding whitespace in the XML prevents a match; a missing child or a null name
        // gives false.
        Node n1 = null, sibN1 = element.getFirstChild();
        while (sibN1 != null && n1 == null) {
            if (sibN1.getNodeName().equals("activationModeName")) {
                n1 = sibN1;
                break;
            }
            sibN1 = sibN1.getNextSibling();
        }
        return n1 != null && n1.getTextContent() != null && name != null
                && n1.getTextContent().equals(name);
    }

    public void remove(ActivatorDescription activator) throws Exception {
        Map<String, IActivator> map = Activators.getActivators();

        // Only a registered mode is removed; if the map has no entry for it, the XML node is left
        // in place as well.
        IActivator a = map.get(activator.getActivationMode());
        if (a == null) {
            return;
        }

        map.remove(activator.getActivationMode());

        removeNode(activator.getActivationMode(), true);
    }
}
