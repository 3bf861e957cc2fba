/*
 * Turns each destination element of remoting-config.xml into a RemotingHandler registered with the
 * DataServices destination manager. Its id is mapped in ServiceRegistry as an alias of its source
 * class, and a ServiceDestination holding the id, source, channel ref and roles is kept for the
 * console. doConfigure drives this for each element through processDestination and the child
 * helper. clear undoes the registry and manager entries of the destinations recorded in
 * serviceDestinations, the state the two methods share.
 */
package welmeto.config;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.management.configuration.destinations.ServiceDestination;
import welmeto.registry.ServiceRegistry;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.RemotingHandler;

/**
 * The remoting destinations of remoting-config.xml: each destination id stands for the class of its
 * source property (an alias in ServiceRegistry) and is listed for the console.
 */
public class FlexRemotingServiceConfig extends BaseFlexConfig
{
  private final Map<String, ServiceDestination> serviceDestinations = new Hashtable<String, ServiceDestination>();

  public String getConfigFileName()
  {
    return "remoting-config.xml";
  }

  public String getDefaultServiceHandlerName()
  {
    return null;
  }

  public void preConfig()
  {
  }

  public void postConfig()
  {
  }

  public void clear()
  {
    // Each recorded id is unregistered from both ServiceRegistry and the destination manager
    // before the map is emptied.
    for( String id : serviceDestinations.keySet() )
    {
      ServiceRegistry.removeMapping( id );
      DataServices.getInstance().getDestinationManager().removeDestination( id );
    }

    serviceDestinations.clear();
  }

  protected void doConfigure( Element root )
  {
    for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "destination" ) )
      {
        Element element = (Element) node;
        String id = element.getAttribute( "id" );
        IDestination destination = processDestination( ORBConfig.getORBConfig(), id, element );
        DataServices.getInstance().getDestinationManager().addDestination( id, destination );

        // The source here is the property processDestination already read, so it may be null when
        // the destination's properties have none.
        ServiceDestination serviceDestination = new ServiceDestination( id, destination.getProperty( "source" ) );
        // child accepts null and returns null for a missing element. A destination without
        // channels, or with no channel inside them, therefore leaves Channel unset.
        Element channel = child( child( element, "channels" ), "channel" );

        if( channel != null )
          serviceDestination.Channel = channel.getAttribute( "ref" );

        // The chain security, security-constraint, roles yields null at the first missing level.
        // The loop below then runs zero times and Roles stays as constructed.
        Element roles = child( child( child( element, "security" ), "security-constraint" ), "roles" );

        for( Node role = roles == null ? null : roles.getFirstChild(); role != null; role = role.getNextSibling() )
          if( role.getNodeName().equals( "role" ) )
            serviceDestination.Roles.add( role.getTextContent().trim() );

        addServiceDestination( serviceDestination );
      }
  }

  /**
   * Returns the first child whose node name matches, or null when element is null or no child
   * matches.
   */
  private static Element child( Element element, String name )
  {
    for( Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( name ) )
        return (Element) node;

    return null;
  }

  /**
   * The destination for a destination element; its id becomes an alias of its source class.
   */
  public IDestination processDestination( ORBConfig orbConfig, String id, Element element )
  {
    RemotingHandler destination = new RemotingHandler();
    destination.setName( id );
    destination.setProperties( parseProperties( child( element, "properties" ) ) );

    // Only a destination with a source property gets an alias, and the destination id itself is
    // the alias name.
    String source = destination.getProperty( "source" );

    if( source != null )
      ServiceRegistry.addMapping( id, source );

    return destination;
  }

  public Map<String, ServiceDestination> getServiceDestinations()
  {
    return serviceDestinations;
  }

  public void addServiceDestination( ServiceDestination serviceDestination )
  {
    serviceDestinations.put( serviceDestination.DestinationId, serviceDestination );
  }

  /**
   * Removing the old id first lets a renamed destination replace its entry instead of being listed
   * under both ids.
   */
  public void updateServiceDestination( ServiceDestination serviceDestination, String oldId )
  {
    serviceDestinations.remove( oldId );
    addServiceDestination( serviceDestination );
  }

  public void deleteServiceDestination( String id )
  {
    serviceDestinations.remove( id );
  }
}
