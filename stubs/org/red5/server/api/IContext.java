package org.red5.server.api;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for Red5 0.9's IContext so the project's code can run here; not the real Red5. The
 * Spring context a scope's beans and files come from.
 */
public interface IContext
{
  ApplicationContext getApplicationContext();
}
