package welmeto.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Configuration on Heroku: kept in the application's files, as locally. Also holds the hosts of
 * the application's other dynos, which messages published here are passed on to.
 */
public class HerokuConfig extends LocalConfig
{
  /**
   * The set is static and shared by every configuration. A reload does not clear it, and getList
   * hands out this same set for callers to change.
   */
  private static final Set<String> dynos = ConcurrentHashMap.newKeySet();

  public static Set<String> getList()
  {
    return dynos;
  }

  @Override
  public void configure()
  {
    // Only logs. LocalConfig's configure is not called.
    Log.log( ILoggingConstants.INFO, "Loading Heroku configuration." );
  }
}
