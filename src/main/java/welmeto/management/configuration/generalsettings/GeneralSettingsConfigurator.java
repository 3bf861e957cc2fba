/*
 * Reads and edits the general server settings: hot deploy, compression algorithm, threshold and
 * instrumentation. Each setter looks for the child of the config node with the matching element
 * name and creates and appends it if absent. It then writes the value as text, calls save, and
 * updates the in-memory GeneralSettingsConfig. getGenericSettings reads all four values back from
 * that in-memory config. The instance is created lazily on the first getInstance call.
 */
package welmeto.management.configuration.generalsettings;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Node;

import welmeto.config.GeneralSettingsConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.Configurator;

public class GeneralSettingsConfigurator extends
        Configurator<GeneralSettingsConfig, GenericSettingsDefinition> {
    private GeneralSettingsConfigurator() {
    }

    private static GeneralSettingsConfigurator singleton = null;

    public static GeneralSettingsConfigurator getInstance() {
        if (singleton == null)
            singleton = new GeneralSettingsConfigurator();
        return singleton;
    }
    
    /**
     * The definition is built from the in-memory config, not from the XML, so it reflects the last
     * successful setter call.
     */
    public GenericSettingsDefinition getGenericSettings () {
        GenericSettingsDefinition def = new GenericSettingsDefinition();
        GeneralSettingsConfig config  = getConfig();
        def.CompressionAlgorithm = config.getAlgorithm();
        def.HotDeploy = config.isHotDeploy();
        def.InstrumentationEnabled = config.isEnableInstrumentation();
        def.Threshold = config.getThreshold();
        return def;
    }
    
    /**
     * The value is stored as "yes" or "no". Unlike the other setters, the in-memory flag is set
     * before save, so an IOException from save leaves it changed.
     */
    public boolean enableHotDeployment (boolean enable) throws IOException {
        Node e = null;
        for (Node node = getConfigNode().getFirstChild(); node != null;
             node = node.getNextSibling())
        {
          if (node.getNodeName().equals("hotDeploy"))
          {
            e = node;
            break;
          }
        }

        if (e == null)
        {
          e = getConfigNode().getOwnerDocument().createElement("hotDeploy");
          getConfigNode().appendChild(e);
          // The whitespace text node after the new element keeps the saved file's indentation.
          getConfigNode().appendChild(getConfigNode().getOwnerDocument().createTextNode("\n  "));
        }
        
        getConfig().setHotDeploy( enable );
        e.setTextContent( ( enable ) ? "yes" : "no" );
        save();
        
        return enable;
    }
    
    /**
     * The in-memory algorithm changes only after save returns, so an IOException leaves it as it
     * was.
     */
    public String setCompressionAlgorithm (String algorithm) throws IOException {        
        Node e = null;
        for (Node node = getConfigNode().getFirstChild(); node != null;
             node = node.getNextSibling())
        {
          if (node.getNodeName().equals("algorithm"))
          {
            e = node;
            break;
          }
        }

        if (e == null)
        {
          e = getConfigNode().getOwnerDocument().createElement("algorithm");
          getConfigNode().appendChild(e);
          getConfigNode().appendChild(getConfigNode().getOwnerDocument().createTextNode("\n  "));
        }
        
        e.setTextContent( algorithm );
        save();
        getConfig().setAlgorithm( algorithm );
        
        return algorithm;
    }
    
    /**
     * The value is written in decimal, so 1024 is stored as "1024"; the in-memory threshold
     * changes only after a successful save.
     */
    public int setThreshold(int threshold) throws IOException {
        Node e = null;
        for (Node node = getConfigNode().getFirstChild(); node != null;
             node = node.getNextSibling())
        {
          if (node.getNodeName().equals("threshold"))
          {
            e = node;
            break;
          }
        }

        if (e == null)
        {
          e = getConfigNode().getOwnerDocument().createElement("threshold");
          getConfigNode().appendChild(e);
          getConfigNode().appendChild(getConfigNode().getOwnerDocument().createTextNode("\n  "));
        }
        
        e.setTextContent( String.valueOf( threshold ) );
        save();
        getConfig().setThreshold( threshold );      
        
        return threshold;
    }
    
    /**
     * Stored as "yes" or "no"; the in-memory flag changes only after save returns.
     */
    public boolean enableInstrumentation (boolean enable) throws IOException {

        Node e = null;
        for (Node node = getConfigNode().getFirstChild(); node != null;
             node = node.getNextSibling())
        {
          if (node.getNodeName().equals("instrumentation"))
          {
            e = node;
            break;
          }
        }

        if (e == null)
        {
          e = getConfigNode().getOwnerDocument().createElement("instrumentation");          
          getConfigNode().appendChild(e);
          getConfigNode().appendChild(getConfigNode().getOwnerDocument().createTextNode("\n  "));
        }
        
        e.setTextContent( ( enable ) ? "yes" : "no" );
        save();
        getConfig().setEnableInstrumentation( enable );
        
        return enable;
    }
    @Override
    protected GeneralSettingsConfig getConfig() {
        return ORBServerConfig.getORBConfig().getGeneralSettingsConfig();
    }

    @Override
    protected String getEachName() {
        return null;
    }

    @Override
    public GenericSettingsDefinition add(GenericSettingsDefinition def)
            throws Exception {
        return null;
    }

    @Override
    public List<GenericSettingsDefinition> getList() throws Exception {
        return null;
    }

    @Override
    public void remove(GenericSettingsDefinition def) throws Exception {

    }

    @Override
    public void update(GenericSettingsDefinition def,
            GenericSettingsDefinition newDef) throws Exception {

    }

}
