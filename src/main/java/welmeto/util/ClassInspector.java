/*
 * Builds a ServiceDescriptor for a class by reflection. Each public method, inherited ones
 * included, becomes a MethodDescriptor with its return type name and one ArgumentDescriptor per
 * parameter. Methods declared by Object, marked NotInvocableMethod, or judged synthetic by
 * MethodUtils are skipped. Parameter names come from a ParameterNames annotation or the class
 * file, else arg0, arg1 and so on.
 */
package welmeto.util;

import java.lang.reflect.Method;

import welmeto.inspection.ArgumentDescriptor;
import welmeto.inspection.MethodDescriptor;
import welmeto.inspection.ServiceDescriptor;
import welmeto.service.NotInvocableMethod;
import welmeto.service.ParameterNames;
import welmeto.util.classreader.ParamNameExtractor;
import welmeto.util.reflect.MethodUtils;

/**
 * Describes a service class for a client: its public methods, with their argument names and
 * types and their return types.
 */
public class ClassInspector
{
  public static ServiceDescriptor inspectClass( Class type )
  {
    ServiceDescriptor descriptor = new ServiceDescriptor();
    descriptor.setAddress( type.getName() );

    for( Method method : type.getMethods() )
    {
      // getMethods includes Object's public methods such as toString and hashCode; this check
      // keeps them from being listed as service operations.
      if( method.getDeclaringClass() == Object.class ||
          method.getAnnotation( NotInvocableMethod.class ) != null || MethodUtils.isTrulySyntheticMethod( type, method ) )
        continue;

      MethodDescriptor methodDescriptor = new MethodDescriptor();
      methodDescriptor.setMethodName( method.getName() );
      methodDescriptor.setReturnType( method.getReturnType().getName() );

      Class[] parameterTypes = method.getParameterTypes();
      String[] names = getParameterNames( method );

      for( int i = 0; i < parameterTypes.length; i++ )
      {
        ArgumentDescriptor argument = new ArgumentDescriptor();
        // When no usable names exist, a method with two parameters shows them as arg0 and arg1.
        argument.setArgumentName( names != null ? names[ i ] : "arg" + i );
        argument.setArgumentType( parameterTypes[ i ].getName() );
        methodDescriptor.addArgument( argument );
      }

      descriptor.addMethod( methodDescriptor );
    }

    return descriptor;
  }

  /**
   * The names a ParameterNames annotation gives, else the names in the class file; null when
   * neither has one for each parameter.
   */
  private static String[] getParameterNames( Method method )
  {
    ParameterNames annotation = method.getAnnotation( ParameterNames.class );
    String[] names = annotation != null ? annotation.names().split( "," ) : ParamNameExtractor.getParameterNames( method );

    // A count mismatch, e.g. names "a,b" for a three-parameter method, discards every name rather
    // than pairing names with the wrong parameters.
    if( names == null || names.length != method.getParameterTypes().length )
      return null;

    for( int i = 0; i < names.length; i++ )
      names[ i ] = names[ i ].trim();

    return names;
  }
}
