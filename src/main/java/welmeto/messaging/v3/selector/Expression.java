/*
 * Selector term that computes a value from a V3Message when evaluated.
 */
package welmeto.messaging.v3.selector;

import welmeto.v3types.V3Message;

public interface Expression
{
  Object evaluate(V3Message message);
}
