/*
 * Keeps the business intelligence settings of its XML section: the reporting server's address and
 * port and the monitored paths. validate rebuilds both from the node; the save methods rewrite the
 * matching child elements, then save the whole ORB configuration.
 */
package welmeto.config;

import java.io.IOException;

import org.w3c.dom.Node;

import welmeto.management.rbimanagement.ServerConfiguration;
import welmeto.registry.MonitoredClassRegistry;

/**
 * The business intelligence section: &lt;serverAddress&gt; and &lt;serverPort&gt; of the server
 * monitored invocations are reported to, and a &lt;monitoredClass&gt; for each path selected for
 * monitoring.
 */
public class BusinessIntelligenceConfig extends ConfigHandler
{
  private ServerConfiguration serverConfiguration = new ServerConfiguration();
  private MonitoredClassRegistry monitoredClassRegistry = new MonitoredClassRegistry();

  public String getSectionWrapperName()
  {
    return "businessIntelligence";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );
    validate();
  }

  /**
   * Reads the settings again from the configuration, dropping unsaved selections.
   */
  public void validate()
  {
    // Callers holding the earlier objects keep them, not the rebuilt ones.
    serverConfiguration = new ServerConfiguration();
    monitoredClassRegistry = new MonitoredClassRegistry();

    // Unknown elements are ignored; a port that isn't a number throws NumberFormatException, and
    // for a repeated address or port the last value wins.
    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "serverAddress" ) )
        serverConfiguration.ServerAddress = node.getTextContent().trim();
      else if( node.getNodeName().equals( "serverPort" ) )
        serverConfiguration.Port = Integer.parseInt( node.getTextContent().trim() );
      else if( node.getNodeName().equals( "monitoredClass" ) )
        monitoredClassRegistry.addPath( node.getTextContent().trim() );
  }

  public ServerConfiguration getServerConfiguration()
  {
    return serverConfiguration;
  }

  public MonitoredClassRegistry getMonitoredClassRegistry()
  {
    return monitoredClassRegistry;
  }

  public void saveServerConfiguration( ServerConfiguration configuration ) throws IOException
  {
    serverConfiguration = configuration;
    // Old elements are removed first so the section keeps one address and one port.
    removeChildren( "serverAddress" );
    removeChildren( "serverPort" );
    addChild( "serverAddress", configuration.ServerAddress );
    addChild( "serverPort", String.valueOf( configuration.Port ) );
    ORBConfig.getORBConfig().saveConfig();
  }

  public void saveMonitoredClassRegistry() throws IOException
  {
    // Rewrites every monitoredClass element from the current registry, so selections made through
    // getMonitoredClassRegistry are persisted.
    removeChildren( "monitoredClass" );

    for( String path : monitoredClassRegistry.getPaths() )
      addChild( "monitoredClass", path );

    ORBConfig.getORBConfig().saveConfig();
  }
}
