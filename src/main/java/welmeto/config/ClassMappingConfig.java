package welmeto.config;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The classMappings section: client class aliases and the server classes they stand for. The
 * reader makes a typed object an instance of the mapped server class; the writer names a server
 * object by its client alias. The Flex message classes are always mapped.
 */
public class ClassMappingConfig extends ConfigHandler
{
  private static final Map<String, String> serverClasses = new Hashtable<String, String>();
  private static final Map<String, String> clientClasses = new Hashtable<String, String>();

  /**
   * Filled in the static initializer so the Flex mappings exist before any section is configured.
   */
  static
  {
    setupFlexMappings();
  }

  public ClassMappingConfig()
  {
    // Clearing drops the configured mappings, and the Flex ones are then put back.
    serverClasses.clear();
    clientClasses.clear();
    setupFlexMappings();
  }

  private static void setupFlexMappings()
  {
    for( String message : new String[]{ "RemotingMessage", "CommandMessage", "AsyncMessage", "AcknowledgeMessage", "ErrorMessage" } )
    {
      // For example, flex.messaging.messages.AsyncMessage maps to welmeto.v3types.AsyncMessage,
      // and back.
      serverClasses.put( "flex.messaging.messages." + message, "welmeto.v3types." + message );
      clientClasses.put( "welmeto.v3types." + message, "flex.messaging.messages." + message );
    }
  }

  public String getSectionWrapperName()
  {
    return "classMappings";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    // A configured mapping for a Flex message class replaces the built-in one.
    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "classMapping" ) )
        configureMapping( getChildText( node, "clientClass" ), getChildText( node, "serverClass" ) );
  }

  public void configureMapping( String clientClass, String serverClass )
  {
    // Both directions are updated together. Hashtable takes no nulls, so a missing class name
    // throws NullPointerException.
    serverClasses.put( clientClass, serverClass );
    clientClasses.put( serverClass, clientClass );
  }

  public void removeMapping( String clientClass, String serverClass )
  {
    serverClasses.remove( clientClass );
    clientClasses.remove( serverClass );
  }

  /**
   * The server class a client alias is mapped to; null when it has no mapping.
   */
  public static String getServerClass( String clientClass )
  {
    return serverClasses.get( clientClass );
  }

  /**
   * The client alias of a server class; null when it has no mapping.
   */
  public static String getClientClass( String serverClass )
  {
    return clientClasses.get( serverClass );
  }
}
