package welmeto.registry;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service aliases: the names clients call services by (named services, remoting destinations)
 * and the service ids they stand for, with each service's context (e.g. its activation mode).
 */
public class ServiceRegistry
{
  /**
   * ConcurrentHashMap rejects nulls, so a null alias, id or context throws NullPointerException.
   */
  private static final Map<String, String> mappings = new ConcurrentHashMap<String, String>();
  private static final Map<String, String> reverseMappings = new ConcurrentHashMap<String, String>();
  private static final Map<String, Hashtable> contexts = new ConcurrentHashMap<String, Hashtable>();

  /**
   * Forgets every alias, for a new build of the configuration.
   */
  public static void clear()
  {
    mappings.clear();
    reverseMappings.clear();
    contexts.clear();
  }

  public static void addMapping( String alias, String serviceId )
  {
    mappings.put( alias, serviceId );
    // Only one alias per id is kept in reverse. A second alias for the same id replaces the first
    // there, while both still forward.
    reverseMappings.put( serviceId, alias );
  }

  /**
   * Adds an alias with the context of the service it stands for.
   */
  public static void addMapping( String alias, String serviceId, Hashtable context )
  {
    addMapping( alias, serviceId );
    // The context belongs to the id; a later alias with a context replaces it.
    contexts.put( serviceId, context );
  }

  public static void removeMapping( String alias )
  {
    String serviceId = mappings.remove( alias );

    // The reverse entry and context go only when this alias is the recorded one. Removing an older
    // alias leaves the newer one's entries.
    if( serviceId != null && alias.equals( reverseMappings.get( serviceId ) ) )
    {
      reverseMappings.remove( serviceId );
      contexts.remove( serviceId );
    }
  }

  /**
   * The service id an alias stands for; a name that is no alias stands for itself.
   */
  public static String getMapping( String name )
  {
    String serviceId = mappings.get( name );
    return serviceId == null ? name : serviceId;
  }

  /**
   * The alias of a service id; a service without one is its own name.
   */
  public static String getReverseMapping( String serviceId )
  {
    String alias = reverseMappings.get( serviceId );
    return alias == null ? serviceId : alias;
  }

  /**
   * The context of a service, or null when it has none.
   */
  public static Hashtable getContext( String serviceId )
  {
    return contexts.get( serviceId );
  }
}
