package org.red5.server.api;

/**
 * Stand-in for Red5 0.9's IBasicScope so the project's code can run here; not the real Red5. A
 * node of the scope tree: an application, a room or a shared object.
 */
public interface IBasicScope
{
  String getName();

  /**
   * The parent's path and name joined with "/" ("" for the global scope).
   */
  String getPath();

  IScope getParent();
}
