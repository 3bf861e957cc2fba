package org.red5.server.api;

import java.util.Set;

/**
 * Stand-in for Red5 0.9's IClient so the project's code can run here; not the real Red5.
 */
public interface IClient
{
  Set<IConnection> getConnections();
}
