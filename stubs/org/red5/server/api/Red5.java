package org.red5.server.api;

/**
 * Stand-in for Red5 0.9's Red5 class so the project's code can run here; not the real Red5. Holds
 * the connection whose call the current thread is serving.
 */
public final class Red5
{
  private static final ThreadLocal<IConnection> connectionLocal = new ThreadLocal<IConnection>();

  public static void setConnectionLocal( IConnection connection )
  {
    connectionLocal.set( connection );
  }

  public static IConnection getConnectionLocal()
  {
    return connectionLocal.get();
  }
}
