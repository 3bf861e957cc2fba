package org.red5.server.api;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.springframework.core.io.Resource;

/**
 * Stand-in for Red5 0.9's IScope so the project's code can run here; not the real Red5. A scope
 * with attributes, child scopes and the clients connected to it.
 */
public interface IScope extends IBasicScope
{
  boolean hasAttribute( String name );

  Object getAttribute( String name );

  boolean setAttribute( String name, Object value );

  boolean addChildScope( IBasicScope scope );

  void removeChildScope( IBasicScope scope );

  Iterator<IBasicScope> iterator();

  Set<IClient> getClients();

  /**
   * The connections of each connected client.
   */
  Collection<Set<IConnection>> getConnections();

  IContext getContext();

  /**
   * The files matching a Spring location pattern, resolved by the scope's context.
   */
  Resource[] getResources( String locationPattern ) throws IOException;
}
