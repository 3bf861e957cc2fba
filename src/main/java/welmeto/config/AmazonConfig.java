package welmeto.config;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Configuration on an Amazon EC2 instance: kept in the application's files, as locally.
 */
public class AmazonConfig extends LocalConfig
{
  @Override
  public void configure()
  {
    // This overrides configure without calling super, so only this log line runs.
    Log.log( ILoggingConstants.INFO, "Loading Amazon EC2 configuration." );
  }
}
