package welmeto.util.log;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welmeto.util.ThrowableUtils;
import welmeto.util.log.policies.TerminalPolicy;

/**
 * Category-based logging. Until the configuration is loaded, errors and exceptions go to the
 * terminal; the logging configuration then sets the categories and the logger's policy.
 */
public class Log implements ILoggingConstants
{
  public static final String DEFAULT_LOGGER = "default";

  private static final Set<String> categories = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
  private static final Hashtable<String, WriterLogger> loggers = new Hashtable<String, WriterLogger>();

  static
  {
    categories.add( ERROR );
    categories.add( EXCEPTION );
    loggers.put( DEFAULT_LOGGER, new WriterLogger( new TerminalPolicy( null ) ) );
  }

  public static boolean isLogging( String category )
  {
    return category != null && categories.contains( category );
  }

  public static void startLogging( String category )
  {
    categories.add( category );
  }

  public static void stopLogging( String category )
  {
    categories.remove( category );
  }

  public static void log( String category, Object message )
  {
    if( !isLogging( category ) )
      return;

    if( message instanceof Throwable )
      message = ThrowableUtils.getStackTraceString( (Throwable) message );

    for( WriterLogger logger : loggers.values() )
      logger.log( category, String.valueOf( message ) );
  }

  public static void log( String category, String message, Throwable throwable )
  {
    if( isLogging( category ) )
      log( category, throwable == null ? message : message + "\n" + ThrowableUtils.getStackTraceString( throwable ) );
  }

  public static void addLogger( String name, WriterLogger logger )
  {
    WriterLogger previous = loggers.put( name, logger );

    if( previous != null && previous != logger )
      previous.close();
  }

  public static Enumeration getLoggers()
  {
    return loggers.elements();
  }
}
