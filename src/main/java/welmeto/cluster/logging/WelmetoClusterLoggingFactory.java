/*
 * Hands Hazelcast the one shared WelmeTo logger, whatever logger name it asks for.
 */
package welmeto.cluster.logging;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LoggerFactory;

public class WelmetoClusterLoggingFactory implements LoggerFactory
{
  public ILogger getLogger( String name )
  {
    return HazelcastLogger.instance;
  }
}
