package welmeto.util.reflect;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

public class TypeUtils
{
  /**
   * The classes that bound a type variable, e.g. [Number, Comparable] for T extends Number &amp;
   * Comparable&lt;T&gt;; [Object] when it has no bound.
   */
  public static List<Class> getBoundClasses( TypeVariable variable )
  {
    List<Class> classes = new ArrayList<Class>();

    for( Type bound : variable.getBounds() )
    {
      Class type = toClass( bound );

      if( type != null && !classes.contains( type ) )
        classes.add( type );
    }

    if( classes.isEmpty() )
      classes.add( Object.class );

    return classes;
  }

  private static Class toClass( Type type )
  {
    if( type instanceof Class )
      return (Class) type;

    if( type instanceof ParameterizedType )
      return toClass( ( (ParameterizedType) type ).getRawType() );

    if( type instanceof TypeVariable )
      return getBoundClasses( (TypeVariable) type ).get( 0 );

    if( type instanceof WildcardType )
      return toClass( ( (WildcardType) type ).getUpperBounds()[ 0 ] );

    if( type instanceof GenericArrayType )
    {
      Class component = toClass( ( (GenericArrayType) type ).getGenericComponentType() );
      return component == null ? null : java.lang.reflect.Array.newInstance( component, 0 ).getClass();
    }

    return null;
  }
}
