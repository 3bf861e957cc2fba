/*
 * Collects the objects a database connection reports as changed and, when Invoke is called, hands
 * them in one batch to DataServiceClientRegistry. Constructing the scope attaches it as an
 * observer of the connection. Invoke detaches it on each path that returns normally, whether
 * synchronization is disabled, the batch is empty or the batch was processed.
 */
package welmeto.data.management;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

public class SynchronizationScope implements Observer
{
  IDatabaseConnection _connection;
  private ArrayList<AffectedObject> _items = new ArrayList();

  public SynchronizationScope( IDatabaseConnection connection )
  {
    _connection = connection;
    _connection.addObserver( this );
  }

  @SuppressWarnings("unchecked")
  public void update( Observable obj, Object arg )
  {
    // The notification must be a Hashtable with domainObject, dataMapper and operation entries;
    // any other argument type throws ClassCastException.
    DomainObject domainObject = (DomainObject) ((Hashtable) arg).get( "domainObject" );
    IDataMapper mapper = (IDataMapper) ((Hashtable) arg).get( "dataMapper" );
    Integer type = (Integer) ((Hashtable) arg).get( "operation" );

    _items.add( new AffectedObject( domainObject, mapper, type ) );
  }

  public void Invoke() throws Exception
  {
    // When synchronization is disabled nothing is reported and the observer is detached.
    if( _connection instanceof Database )
      if( !((Database) _connection).isSynchEnabled() )
      {
        _connection.removeObserver( this );
        return;
      }

    if( _items == null )
      throw new Exception( "Object already disposed" );

    if( _items.size() == 0 )
    {
      _connection.removeObserver( this );
      return;
    }

    // Processing a copy after clearing the list means changes reported during processing are not
    // part of this batch.
    ArrayList<AffectedObject> items = (ArrayList) _items.clone();
    _items.clear();
    DataServiceClientRegistry.process( items );
    // The observer is detached once the batch has been processed; an empty batch detaches it
    // as well.
    _connection.removeObserver( this );
  }
}
