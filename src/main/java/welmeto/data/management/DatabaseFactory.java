/*
 * Lazily created singleton that hands out one Database per data-mapper class per thread.
 */
package welmeto.data.management;

import java.util.HashMap;
import java.util.Map;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class DatabaseFactory
{
  /**
   * Each mapper class gets its own ThreadLocal, so two threads asking for the same class get
   * different Database instances. Access to the map itself is guarded by locking on the map.
   */
  Map<Class<? extends DataMapper>, ThreadLocal<Database>> map = new HashMap<Class<? extends DataMapper>, ThreadLocal<Database>>();
  private static volatile DatabaseFactory instance;

  private DatabaseFactory()
  {
  }

  public static synchronized DatabaseFactory getInstance()
  {
    if( instance == null )
      instance = new DatabaseFactory();

    return instance;
  }

  public Database getDatabase( Class<? extends DataMapper> clazz )
  {
    try
    {
      ThreadLocal<Database> dbThreadLocal;

      // Only the lookup or creation of the ThreadLocal needs the lock; reading and setting its
      // value affect only the calling thread.
      synchronized( map )
      {
        dbThreadLocal = map.get( clazz );

        if( dbThreadLocal == null )
        {
          dbThreadLocal = new ThreadLocal<Database>();
          map.put( clazz, dbThreadLocal );
        }
      }

      if( dbThreadLocal.get() == null )
        dbThreadLocal.set( new Database() );

      return dbThreadLocal.get();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );

      // On any failure the caller gets a new Database that is not stored, so later calls will not
      // return it.
      return new Database();
    }
  }

  /**
   * Replaces the Database for this class on the calling thread only; other threads keep theirs.
   */
  public void registerDatabase( Database database, Class<? extends DataMapper> clazz )
  {
    try
    {
      synchronized( map )
      {
        ThreadLocal<Database> dbThreadLocal = map.get( clazz );

        if( dbThreadLocal == null )
        {
          dbThreadLocal = new ThreadLocal<Database>();
          map.put( clazz, dbThreadLocal );
        }

        dbThreadLocal.set( database );
      }
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
  }
}
