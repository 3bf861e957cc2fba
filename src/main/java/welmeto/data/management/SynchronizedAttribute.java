/*
 * Wraps a monitored call on a data mapper or a database connection: before the call it observes
 * the connection, during the call it records each changed object the connection reports, and after
 * a successful call it passes the recorded objects to DataServiceClientRegistry. Afterwards the
 * list is cleared and the observer detached whatever the outcome, so one instance can wrap calls
 * one after another.
 */
package welmeto.data.management;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import welmeto.util.IInvocationMonitor;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class SynchronizedAttribute implements IInvocationMonitor, Observer
{
  private ArrayList<AffectedObject> items = new ArrayList();

  public void HandlePreInvoke( Method method, Object object, Object[] arguments )
  {
    // A mapper is observed through its connection; any other target is not observed, so no changes
    // are recorded for it.
    if( object instanceof IDataMapper )
      ((IDataMapper) object).getConnection().addObserver( this );
    else if( object instanceof IDatabaseConnection )
      ((IDatabaseConnection) object).addObserver( this );
  }

  public Object HandlePostInvoke( Method method, Object object, Object[] arguments, Object result, boolean wasException )
  {
    try
    {
      // After a failed call nothing is reported and null is returned, but the finally block still
      // clears the list and detaches.
      if( wasException )
        return null;

      DataServiceClientRegistry.process( items );
    }
    catch( Exception e )
    {
      // Registry errors are logged and swallowed, so the call's own result is still returned.
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "client synchronization reported an error", e );
    }
    finally
    {
      items.clear();
      removeObserver( object );
    }

    return result;
  }

  /**
   * Detaches from what HandlePreInvoke attached to.
   */
  private void removeObserver( Object object )
  {
    if( object instanceof IDataMapper )
      ((IDataMapper) object).getConnection().removeObserver( this );
    else if( object instanceof IDatabaseConnection )
      ((IDatabaseConnection) object).removeObserver( this );
  }

  @SuppressWarnings("unchecked")
  public void update( Observable obj, Object arg )
  {
    DomainObject domainObject = (DomainObject) ((Hashtable) arg).get( "domainObject" );
    IDataMapper mapper = (IDataMapper) ((Hashtable) arg).get( "dataMapper" );
    Integer type = (Integer) ((Hashtable) arg).get( "operation" );

    try
    {
      if( Log.isLogging( ILoggingConstants.INFO ) )
        Log.log( ILoggingConstants.INFO, "Affected record - " + domainObject.uri() + " - " + type );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to obtain URI on a domain object due to an error", e );
    }

    items.add( new AffectedObject( domainObject, mapper, type ) );
  }
}
