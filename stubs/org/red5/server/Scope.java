package org.red5.server;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IBasicScope;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.IScope;
import org.springframework.core.io.Resource;

/**
 * Stand-in for Red5 0.9's Scope so the project's code can run here; not the real Red5. The global
 * scope (no parent), an application or a room: attributes, child scopes, connected clients and the
 * application handler that is told of connects and disconnects.
 */
public class Scope extends BasicScope implements IScope
{
  private final Set<IBasicScope> children = new CopyOnWriteArraySet<IBasicScope>();
  private final ConcurrentMap<IClient, Set<IConnection>> clients = new ConcurrentHashMap<IClient, Set<IConnection>>();
  private ApplicationAdapter handler;
  private IContext context;

  public Scope( IScope parent, String name )
  {
    super( parent, name );
  }

  /**
   * Makes the handler this scope's application and starts it (Red5 does so when the scope
   * registers).
   */
  public void setHandler( ApplicationAdapter handler )
  {
    this.handler = handler;
    handler.setScope( this );
    handler.appStart( this );
  }

  public void setContext( IContext context )
  {
    this.context = context;
  }

  /**
   * The scope's own context, else its parent's.
   */
  public IContext getContext()
  {
    return context != null || getParent() == null ? context : getParent().getContext();
  }

  public Resource[] getResources( String locationPattern ) throws IOException
  {
    return getContext().getApplicationContext().getResources( locationPattern );
  }

  public boolean hasAttribute( String name )
  {
    return attributes.containsKey( name );
  }

  public Object getAttribute( String name )
  {
    return attributes.get( name );
  }

  public boolean setAttribute( String name, Object value )
  {
    return !value.equals( attributes.put( name, value ) );
  }

  public boolean addChildScope( IBasicScope scope )
  {
    return children.add( scope );
  }

  public void removeChildScope( IBasicScope scope )
  {
    children.remove( scope );
  }

  public Iterator<IBasicScope> iterator()
  {
    return children.iterator();
  }

  public Set<IClient> getClients()
  {
    return clients.keySet();
  }

  public Collection<Set<IConnection>> getConnections()
  {
    return clients.values();
  }

  /**
   * Adds the connection when the handler (if any) accepts it.
   */
  public boolean connect( IConnection conn, Object[] params )
  {
    if( handler != null && !handler.appConnect( conn, params ) )
      return false;

    clients.putIfAbsent( conn.getClient(), new CopyOnWriteArraySet<IConnection>() );
    clients.get( conn.getClient() ).add( conn );
    return true;
  }

  /**
   * As in Red5, the connection leaves its client's set before the handler hears of it, and the
   * client leaves the scope after that, with its last connection.
   */
  public void disconnect( IConnection conn )
  {
    Set<IConnection> connections = clients.get( conn.getClient() );

    if( connections == null || !connections.remove( conn ) )
      return;

    if( handler != null )
      handler.appDisconnect( conn );

    if( connections.isEmpty() )
      clients.remove( conn.getClient() );
  }
}
