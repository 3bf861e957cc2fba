/*
 * Selector expression that can also answer yes or no for a message.
 */
package welmeto.messaging.v3.selector;

import welmeto.v3types.V3Message;

public interface BooleanExpression extends Expression
{
  boolean matches(V3Message message);
}
