package org.red5.server.api;

import org.red5.server.api.event.IEventListener;

/**
 * Stand-in for Red5 0.9's IConnection so the project's code can run here; not the real Red5. A
 * client's connection to a scope.
 */
public interface IConnection extends IEventListener
{
  IClient getClient();

  boolean isConnected();

  IScope getScope();

  long getReadBytes();

  long getWrittenBytes();

  int getRemotePort();

  String getRemoteAddress();

  String getHost();

  /**
   * "persistent" for RTMP connections.
   */
  String getType();

  void close();
}
