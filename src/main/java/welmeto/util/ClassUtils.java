package welmeto.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class ClassUtils
{
  /**
   * The class name of a parameterized type's raw type, or null when the raw type is not a class.
   */
  public static String getTypeName( ParameterizedType type )
  {
    Type rawType = type.getRawType();
    return rawType instanceof Class ? ( (Class) rawType ).getName() : null;
  }

  public static boolean isMap( Class type )
  {
    return Map.class.isAssignableFrom( type );
  }
}
