package org.red5.server.api.event;

/**
 * Stand-in for Red5 0.9's IEventListener so the project's code can run here; not the real Red5.
 * What listens to a scope: connections and shared-object subscribers.
 */
public interface IEventListener
{
}
