package welmeto.util;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Decides, for a method lookup, whether an argument fits a formal argument type.
 */
public interface MethodMatches
{
  /**
   * Called once per argument; a single false rules the method out.
   */
  boolean matches( Method method, Object argument, Type formalArg );
}
