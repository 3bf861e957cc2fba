package welmeto.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The cluster section: &lt;cluster enabled="yes|no" name="..." port="..."&gt; with a
 * &lt;nodeAddress&gt; (host name or IP address) for each node that may be in the cluster. The
 * port is the HTTP port of the servlet container on every node.
 */
public class ClusterConfig extends ConfigHandler
{
  private static boolean enabled;
  private static String clusterName;
  private static int port;
  private static final List<String> nodeDefinitions = new CopyOnWriteArrayList<String>();

  /**
   * The fields are static, so building a section resets them to the defaults before configure
   * runs. Without the clear, a second configuration would append its addresses after the first
   * one's.
   */
  public ClusterConfig()
  {
    enabled = false;
    clusterName = "welmeto";
    port = 8080;
    nodeDefinitions.clear();
  }

  public String getSectionWrapperName()
  {
    return "cluster";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );
    Element cluster = (Element) getXMLNode();

    // Anything but exactly "yes", including a missing attribute, leaves clustering off.
    enabled = "yes".equals( cluster.getAttribute( "enabled" ) );

    if( cluster.hasAttribute( "name" ) )
      clusterName = cluster.getAttribute( "name" );

    // Surrounding spaces are allowed, but a non-numeric port throws NumberFormatException out of
    // configure.
    if( cluster.hasAttribute( "port" ) )
      port = Integer.parseInt( cluster.getAttribute( "port" ).trim() );

    // Addresses are kept in document order, duplicates included.
    for( Node node = cluster.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "nodeAddress" ) )
        nodeDefinitions.add( node.getTextContent().trim() );
  }

  public static boolean isClusterEnabled()
  {
    return enabled;
  }

  public static String getClusterName()
  {
    return clusterName;
  }

  public static void setClusterName( String name )
  {
    clusterName = name;
  }

  public static int getPort()
  {
    return port;
  }

  public static void setPort( int clusterPort )
  {
    port = clusterPort;
  }

  /**
   * The live list of configured node addresses.
   */
  public static List<String> getNodeDefinitions()
  {
    // Callers share this list. Being copy-on-write, it can be iterated while the console changes
    // it.
    return nodeDefinitions;
  }

  /**
   * A new list of the addresses to look for cluster nodes at, free for the caller to change.
   */
  public static List<String> getPotentialNodes()
  {
    return new ArrayList<String>( nodeDefinitions );
  }
}
