package org.red5.server.api.persistence;

import org.red5.server.api.IScope;

/**
 * Stand-in for Red5 0.9's PersistenceUtils so the project's code can run here; not the real Red5.
 */
public final class PersistenceUtils
{
  /**
   * A new store of the named class, made with its constructor that takes the scope.
   */
  public static IPersistenceStore getPersistenceStore( IScope scope, String className ) throws Exception
  {
    Class type = Class.forName( className, true, Thread.currentThread().getContextClassLoader() );
    return (IPersistenceStore) type.getConstructor( IScope.class ).newInstance( scope );
  }
}
