package org.red5.server.api.so;

import java.util.Map;

import org.red5.server.api.IBasicScope;

/**
 * Stand-in for Red5 0.9's ISharedObject so the project's code can run here; not the real Red5.
 */
public interface ISharedObject extends IBasicScope
{
  int getVersion();

  Map<String, Object> getData();
}
