package welmeto.util.reflect;

import java.lang.reflect.Method;

public class MethodUtils
{
  /**
   * True for a method the compiler made in place of another one of the class, such as the bridge
   * for a covariant return or a generic parameter. A bridge that only makes an inherited method
   * public has no other method beside it and counts as the method itself.
   */
  public static boolean isTrulySyntheticMethod( Class type, Method method )
  {
    if( !method.isSynthetic() && !method.isBridge() )
      return false;

    // Only public methods, declared or inherited, are searched, and they match by name and
    // parameter count, not by parameter types.
    for( Method other : type.getMethods() )
      if( !other.isSynthetic() && !other.isBridge() && other.getName().equals( method.getName() ) &&
          other.getParameterTypes().length == method.getParameterTypes().length )
        return true;

    return false;
  }
}
