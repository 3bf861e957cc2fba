package welmeto.config;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Configuration on Google App Engine: read from the application's files, as locally.
 */
public class GAEConfig extends LocalConfig
{
  /**
   * Only logs. LocalConfig's configure is not called.
   */
  @Override
  public void configure()
  {
    Log.log( ILoggingConstants.INFO, "Loading Google App Engine configuration." );
  }
}
