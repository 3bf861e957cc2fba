package org.red5.server.api.persistence;

/**
 * Stand-in for Red5 0.9's IPersistenceStore so the project's code can run here; not the real Red5.
 */
public interface IPersistenceStore
{
}
