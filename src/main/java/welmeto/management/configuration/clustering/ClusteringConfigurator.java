/*
 * Keeps the cluster section of the server's XML configuration in step with the static values held
 * by ClusterConfig: the cluster name, the port and the list of node addresses. Each mutator edits
 * the DOM node from getConfigNode, calls save, and only then updates ClusterConfig, so an
 * IOException from save leaves the in-memory values unchanged. The getters read ClusterConfig only
 * and never the DOM. One shared instance is handed out by getInstance.
 */
package welmeto.management.configuration.clustering;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.ClusterConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.Configurator;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ClusteringConfigurator extends Configurator<ClusterConfig, String>
{
  private static ClusteringConfigurator instance;
  
  private ClusteringConfigurator()
  {
  }

  
  @Override
  protected String getEachName()
  {
    // Element name used for each node entry; add creates its elements with this same name.
    return "nodeAddress";
  }

  
  @Override
  protected ClusterConfig getConfig()
  {
    return ORBServerConfig.getORBConfig().getClusterConfig();
  }
  
  
  
  public static ClusteringConfigurator getInstance()
  {
    if( instance == null )
      instance = new ClusteringConfigurator();
    
    return instance;
  }
  
  public void setClusterName( String clusterName ) throws IOException
  {
    Node clusterNode = getConfigNode();
    
    // Reuses the existing name attribute when present, otherwise creates one and attaches it to
    // the cluster element.
    if( clusterNode.getAttributes().getNamedItem( "name" ) != null )
      clusterNode.getAttributes().getNamedItem( "name" ).setTextContent( clusterName );
    else
    {
      Node nameAttrib = clusterNode.getOwnerDocument().createAttribute( "name" );
      nameAttrib.setTextContent( clusterName );
      clusterNode.getAttributes().setNamedItem( nameAttrib );  
    }
    
    save();
    ClusterConfig.setClusterName( clusterName );
  }
  
  
  public void setClusterPort( String clusterPort ) throws IOException
  {
    Node clusterNode = getConfigNode();
    
    if( clusterNode.getAttributes().getNamedItem( "port" ) != null )
      clusterNode.getAttributes().getNamedItem( "port" ).setTextContent( clusterPort );
    else
    {
      Node portAttrib = clusterNode.getOwnerDocument().createAttribute( "port" );
      portAttrib.setTextContent( clusterPort );
      clusterNode.getAttributes().setNamedItem( portAttrib );  
    }
    
    save();
    // Parsing happens after save, so a non-numeric port string is already written to the file when
    // NumberFormatException is thrown.
    ClusterConfig.setPort( Integer.parseInt(clusterPort) );
  }
  
  
  public String getClusterName() {
    return ClusterConfig.getClusterName();
  }
  
  
  public int getClusterPort() {
    return ClusterConfig.getPort();
  }  
  
  
  public String add(String def) throws Exception
  {
    Document doc = getConfigNode().getOwnerDocument();

    Node nodeAddressElement = doc.createElement( "nodeAddress" );
    // The text nodes only add line breaks and indentation around the new element in the saved
    // file.
    getConfigNode().appendChild( doc.createTextNode( "\n  " ) );
    getConfigNode().appendChild( nodeAddressElement );  
    getConfigNode().appendChild( doc.createTextNode( "\n  " ) );
    nodeAddressElement.setTextContent( nodeAddressElement.getTextContent() + def );
    getConfigNode().appendChild( doc.createTextNode( "\n  " ) );
    
    save();
    ClusterConfig.getNodeDefinitions().add(def);
    return def;
  }
  
  
  public void remove(String nodeAddress) throws Exception
  {
    super.removeNode( nodeAddress, true );
    
    ClusterConfig.getNodeDefinitions().remove( nodeAddress );
  }
  

  public void update(String nodeValue, String newNodeValue) throws IllegalArgumentException, IOException
  {
    Node node = super.findNode( nodeValue );
    
    if( node == null )
    {
      String error = String.format( "Cluster node address %s not found!", nodeValue );
      
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );
      
      throw new IllegalArgumentException( error );
    }
    
    node.setTextContent( newNodeValue );
    
    save();
    
    List<String> nodes = ClusterConfig.getNodeDefinitions();
    
    // Replaces the entry at the same position so the order of the list is kept; e.g. [a, b, c]
    // updated from b to d gives [a, d, c].
    int index = nodes.indexOf( nodeValue );
    
    nodes.remove( index );
    nodes.add( index, newNodeValue );
  }
  
  
  public List<String> getList() throws Exception
  {
    return ClusterConfig.getNodeDefinitions();
  }
}
