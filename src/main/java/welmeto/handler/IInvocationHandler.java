package welmeto.handler;

import welmeto.util.Value;

/**
 * The Invocation handler is responsible for performing various types invocations,
 * e.g. invoke Java methods, invocation of EJBs, etc.
 */
public interface IInvocationHandler
{
  /**
   * Returning null means this handler does not take the target.
   */
  Value invoke( String targetObject, String method, Object[] arguments ) throws Exception;
  String getName();
}
