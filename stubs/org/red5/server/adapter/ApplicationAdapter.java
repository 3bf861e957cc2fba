package org.red5.server.adapter;

import java.util.ArrayList;
import java.util.List;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;

/**
 * Stand-in for Red5 0.9's ApplicationAdapter so the project's code can run here; not the real
 * Red5. The handler of an application scope; subclasses accept or refuse connections.
 */
public class ApplicationAdapter
{
  private IScope scope;

  public void setScope( IScope scope )
  {
    this.scope = scope;
  }

  public IScope getScope()
  {
    return scope;
  }

  /**
   * The scope above the application's (the global scope).
   */
  public IScope getParent()
  {
    return scope.getParent();
  }

  public boolean appStart( IScope app )
  {
    return true;
  }

  public boolean appConnect( IConnection conn, Object[] params )
  {
    return true;
  }

  public void appDisconnect( IConnection conn )
  {
  }

  /**
   * The streams published in the scope: none, as the stand-in host carries no streams.
   */
  public List<String> getBroadcastStreamNames( IScope scope )
  {
    return new ArrayList<String>();
  }
}
