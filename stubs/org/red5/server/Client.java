package org.red5.server;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;

/**
 * Stand-in for Red5 0.9's Client so the project's code can run here; not the real Red5. Its
 * connections add and remove themselves.
 */
public class Client implements IClient
{
  private final Set<IConnection> connections = new CopyOnWriteArraySet<IConnection>();

  public Set<IConnection> getConnections()
  {
    return connections;
  }
}
