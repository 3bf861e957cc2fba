package org.red5.server.so;

import java.util.Iterator;

import org.red5.server.api.IBasicScope;
import org.red5.server.api.IScope;
import org.red5.server.api.so.ISharedObject;

/**
 * Stand-in for Red5 0.9's SharedObjectService so the project's code can run here; not the real
 * Red5. Finds the shared objects of a scope; subclasses create them.
 */
public class SharedObjectService
{
  /**
   * Names the store class of persistent objects; the stand-in creates no objects itself, so it has
   * no use for it.
   */
  public void setPersistenceClassName( String className )
  {
  }

  public ISharedObject getSharedObject( IScope scope, String name )
  {
    for( Iterator<IBasicScope> children = scope.iterator(); children.hasNext(); )
    {
      IBasicScope child = children.next();

      if( child instanceof ISharedObject && child.getName().equals( name ) )
        return (ISharedObject) child;
    }

    return null;
  }

  public boolean hasSharedObject( IScope scope, String name )
  {
    return getSharedObject( scope, name ) != null;
  }
}
