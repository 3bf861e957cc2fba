package org.red5.server.persistence;

import org.red5.server.api.IScope;
import org.red5.server.api.persistence.IPersistenceStore;

/**
 * Stand-in for Red5 0.9's RamPersistence so the project's code can run here; not the real Red5.
 * The stand-in keeps shared objects only in the objects themselves, so the store holds nothing.
 */
public class RamPersistence implements IPersistenceStore
{
  public RamPersistence( IScope scope )
  {
  }
}
