package org.red5.server.api.service;

import org.red5.server.api.IConnection;

/**
 * Stand-in for Red5 0.9's IServiceCapableConnection so the project's code can run here; not the
 * real Red5. A connection whose client can be called.
 */
public interface IServiceCapableConnection extends IConnection
{
  /**
   * Calls the method of the client with the arguments, not waiting for a result.
   */
  void invoke( String method, Object[] params );
}
