package welmeto.management.servicebrowser;

import java.util.HashMap;

/**
 * The namespaces of one scan by dotted name, so every type of a package gets the same namespace.
 */
class ServiceNodeMap
{
  private final HashMap<String, ServiceNamespace> namespaces = new HashMap<String, ServiceNamespace>();

  /**
   * The namespace for "a.b.c", linked to those for "a.b" and "a"; null for the default package "".
   */
  ServiceNamespace getNamespace( String name )
  {
    if( name.isEmpty() )
      return null;

    ServiceNamespace namespace = namespaces.get( name );

    if( namespace == null )
    {
      int dot = name.lastIndexOf( '.' );
      namespace = new ServiceNamespace( name.substring( dot + 1 ), dot == -1 ? null : getNamespace( name.substring( 0, dot ) ) );
      // Cached, so a later lookup of the same name returns this same instance.
      namespaces.put( name, namespace );
    }

    return namespace;
  }
}
