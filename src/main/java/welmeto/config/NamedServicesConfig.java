/*
 * Registers each service element of the section in ServiceRegistry. The name child becomes the
 * alias, serviceId the class it stands for, and every other child element is passed along as the
 * service's context.
 */
package welmeto.config;

import java.util.Hashtable;

import org.w3c.dom.Node;

import welmeto.registry.ServiceRegistry;

/**
 * The services section: &lt;service&gt;&lt;name&gt;alias&lt;/name&gt;&lt;serviceId&gt;class
 * name&lt;/serviceId&gt;&lt;/service&gt; for each service alias. Further child elements make the
 * service's context, e.g. &lt;activation&gt;session&lt;/activation&gt;.
 */
public class NamedServicesConfig extends ConfigHandler
{
  /**
   * Forgets the aliases of an earlier configuration.
   */
  public NamedServicesConfig()
  {
    ServiceRegistry.clear();
  }

  public String getSectionWrapperName()
  {
    return "services";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node service = getXMLNode().getFirstChild(); service != null; service = service.getNextSibling() )
    {
      if( !service.getNodeName().equals( "service" ) )
        continue;

      // Each child element becomes a context entry keyed by its tag. A repeated tag keeps its last
      // value, e.g. of two activation elements, the second wins.
      Hashtable<String, String> context = new Hashtable<String, String>();

      for( Node node = service.getFirstChild(); node != null; node = node.getNextSibling() )
        if( node.getNodeType() == Node.ELEMENT_NODE )
          context.put( node.getNodeName(), node.getTextContent().trim() );

      // Removing name and serviceId leaves only the extra elements in the context handed to the
      // registry.
      String name = context.remove( "name" );
      String serviceId = context.remove( "serviceId" );

      // A service missing either name or serviceId is skipped without a log entry.
      if( name != null && serviceId != null )
        ServiceRegistry.addMapping( name, serviceId, context );
    }
  }
}
