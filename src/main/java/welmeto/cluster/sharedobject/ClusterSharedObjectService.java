/*
 * Creates shared objects as cluster-aware scopes and gives each parent scope one persistence store
 * per kind, cached in a scope attribute. Transient objects share a RAM store; persistent ones use
 * the configured store class, falling back to RAM persistence if that store cannot be created.
 */
package welmeto.cluster.sharedobject;

import org.red5.server.api.IBasicScope;
import org.red5.server.api.IScope;
import org.red5.server.api.persistence.IPersistenceStore;
import org.red5.server.api.persistence.PersistenceUtils;
import org.red5.server.persistence.RamPersistence;
import org.red5.server.so.SharedObjectService;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ClusterSharedObjectService extends SharedObjectService
{

  private static final String SO_PERSISTENCE_STORE = "_transient_SO_PERSISTENCE_STORE_";
  private static final String SO_TRANSIENT_STORE = "_transient_SO_TRANSIENT_STORE_";
  /**
   * Kept here as well because getStore builds persistent stores from it; it defaults to RAM
   * persistence.
   */
  private String persistenceClassName = "org.red5.server.persistence.RamPersistence";

  public void setPersistenceClassName(String className)
  {
    super.setPersistenceClassName( className );
    this.persistenceClassName = className;
  }

  public boolean createSharedObject( IScope scope, String name, boolean persistent )
  {
    // An existing object counts as success; the new child scope is built and added while
    // synchronized on the parent scope.
    if (hasSharedObject(scope, name)) {
        return true;
    }
    synchronized (scope) {
        IBasicScope soScope = new ClusterSharedObjectScope(scope, name, persistent, getStore(scope, persistent));
        return scope.addChildScope(soScope);
    }
  }

  /**
   * Looks the store up in the scope attribute for its kind and creates it on first use, so every
   * shared object of that kind in the scope reuses one store.
   */
  private IPersistenceStore getStore( IScope scope, boolean persistent )
  {
    if( !persistent )
    {
      if( !scope.hasAttribute( SO_TRANSIENT_STORE ) )
      {
        IPersistenceStore store = new RamPersistence( scope );
        scope.setAttribute( SO_TRANSIENT_STORE, store );
        return store;
      }
      else
      {
        return (IPersistenceStore) scope.getAttribute( SO_TRANSIENT_STORE );
      }
    }
    else
    {
      if( !scope.hasAttribute( SO_PERSISTENCE_STORE ) )
      {
        IPersistenceStore store;
        try
        {
          store = PersistenceUtils.getPersistenceStore( scope, persistenceClassName );
          Log.log( "Created persistence store {} for shared objects.", store );
        }
        catch( Exception err )
        {
          // A failure is logged under ERROR and EXCEPTION and replaced by a RAM store, so creating
          // the object still goes ahead.
          final String message = "Could not create persistence store (" + persistenceClassName +
                  ") for shared objects, falling back to Ram persistence.";
          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, message );

          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, message, err );

          // Create a fallback store
          store = new org.red5.server.persistence.RamPersistence( scope );
        }
        scope.setAttribute( SO_PERSISTENCE_STORE, store );
        return store;
      }
      else
      {
        return (IPersistenceStore) scope.getAttribute( SO_PERSISTENCE_STORE );
      }
    }
  }
}
