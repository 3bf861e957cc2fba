package org.red5.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.red5.server.api.IBasicScope;
import org.red5.server.api.IScope;

/**
 * Stand-in for Red5 0.9's BasicScope so the project's code can run here; not the real Red5. The
 * name, parent and attributes a scope and a shared object have in common.
 */
public abstract class BasicScope implements IBasicScope
{
  protected ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  /**
   * The path of the persisted object; Red5 0.9 leaves it null for scopes (getPath() is the path).
   */
  protected String path;

  private final IScope parent;
  private final String name;

  protected BasicScope( IScope parent, String name )
  {
    this.parent = parent;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public IScope getParent()
  {
    return parent;
  }

  public String getPath()
  {
    return parent == null ? "" : parent.getPath() + "/" + parent.getName();
  }
}
