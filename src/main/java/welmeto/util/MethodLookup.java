package welmeto.util;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import welmeto.reader.TypeAdapter;
import welmeto.util.reflect.TypeUtils;
import welmeto.service.NotInvocableMethod;

/**
 * Finds the method a client calls: a public method of the name with as many parameters as the
 * call has arguments, whose parameters the arguments can be adapted to.
 */
public class MethodLookup
{
  public static Method findMethod( Class type, String name, Object[] arguments ) throws NoSuchMethodException
  {
    return findMethod( type, name, arguments, null );
  }

  /**
   * As findMethod, with the matcher deciding whether an argument fits a parameter. When no
   * method of the name and length takes all arguments, the first such method is returned and the
   * call's adaptation reports the mismatch.
   */
  public static Method findMethod( Class type, String name, Object[] arguments, MethodMatches matcher ) throws NoSuchMethodException
  {
    List<Method> candidates = new ArrayList<Method>();

    for( Method method : type.getMethods() )
      if( method.getName().equals( name ) && method.getParameterTypes().length == arguments.length &&
          method.getAnnotation( NotInvocableMethod.class ) == null && !method.isBridge() )
        candidates.add( method );

    // Only a wrong name or argument count throws.
    if( candidates.isEmpty() )
      throw new NoSuchMethodException( type.getName() + "." + name + " with " + arguments.length + " argument(s)" );

    // Candidates are tried in getMethods order, which Java leaves unspecified, so overloads that
    // all fit may resolve differently between JVMs.
    for( Method method : candidates )
      if( matches( method, arguments, matcher ) )
        return method;

    return candidates.get( 0 );
  }

  private static boolean matches( Method method, Object[] arguments, MethodMatches matcher )
  {
    Type[] formalArgs = method.getGenericParameterTypes();

    for( int i = 0; i < arguments.length; i++ )
    {
      boolean fits = matcher != null ? matcher.matches( method, arguments[ i ], formalArgs[ i ] ) :
                     ObjectFactories.getArgumentObjectFactory( TypeUtils.getRawClass( formalArgs[ i ] ).getName() ) != null ||
                     TypeAdapter.canAdapt( arguments[ i ], formalArgs[ i ] );

      if( !fits )
        return false;
    }

    return true;
  }
}
