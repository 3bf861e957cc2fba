package welmeto.activation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activators by activation mode, as the activators section registers them. Services with no
 * mode of their own are activated per request.
 */
public class Activators
{
  public static final String DEFAULT_MODE = "request";

  /**
   * Static, so every Activators object shares this one map.
   */
  private static final Map<String, IActivator> activators = new ConcurrentHashMap<String, IActivator>();

  /**
   * Forgets every activator, for a new configuration.
   */
  public Activators()
  {
    // Building an Activators empties the shared map, including the "request" entry, until the
    // section registers activators again.
    activators.clear();
  }

  public static IActivator get( String activationMode )
  {
    return activators.get( activationMode );
  }

  public static IActivator getDefaultActivator()
  {
    // Null when no activator is registered under "request".
    return activators.get( DEFAULT_MODE );
  }

  /**
   * The live map; changes to it change the activators in use.
   */
  public static Map<String, IActivator> getActivators()
  {
    return activators;
  }
}
