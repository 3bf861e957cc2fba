package welmeto.cluster.logging;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;

import java.util.logging.Level;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Routes Hazelcast's internal logging into the WelmeTo log under the CLUSTER category; a single
 * shared instance serves every logger name.
 */
public class HazelcastLogger implements ILogger
{
  public static HazelcastLogger instance = new HazelcastLogger();

  public void log( Level level, String s )
  {
    if( Log.isLogging( ILoggingConstants.CLUSTER ) )
      Log.log( ILoggingConstants.CLUSTER, s );
  }

  /**
   * Records carrying a throwable go to ERROR as message text and to EXCEPTION with the stack
   * trace, each prefixed "CLUSTER: ", whatever the level.
   */
  public void log( Level level, String s, Throwable throwable )
  {
    if( Log.isLogging( ILoggingConstants.ERROR ) )
      Log.log( ILoggingConstants.ERROR, "CLUSTER: " + s );
    if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      Log.log( ILoggingConstants.EXCEPTION, "CLUSTER: " + s, throwable );
  }

  public void log( LogEvent logEvent )
  {
    // FINEST events are dropped so the most verbose Hazelcast output never reaches the cluster
    // log.
    if( logEvent.getLogRecord().getLevel() == Level.FINEST )
      return;

    if( Log.isLogging( ILoggingConstants.CLUSTER ) )
      Log.log( ILoggingConstants.CLUSTER, logEvent.getLogRecord().getMessage() );
  }

  public Level getLevel()
  {
    return null;
  }

  /**
   * Always true: filtering is left to the WelmeTo log categories.
   */
  public boolean isLoggable( Level level )
  {
    return true;
  }
}
