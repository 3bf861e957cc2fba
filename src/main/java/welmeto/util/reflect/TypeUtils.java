package welmeto.util.reflect;

import java.lang.reflect.Array;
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
      // A duplicate raw class is dropped and bound order is kept, so index 0 is the first bound's
      // class.
      Class type = getRawClass( bound );

      if( !classes.contains( type ) )
        classes.add( type );
    }

    // Guards against getBounds giving an empty array.
    if( classes.isEmpty() )
      classes.add( Object.class );

    return classes;
  }

  /**
   * The class a type stands for: the raw class of a parameterized type, the first bound of a type
   * variable or wildcard, an array class for a generic array; Object for anything else.
   */
  public static Class getRawClass( Type type )
  {
    if( type instanceof Class )
      return (Class) type;

    if( type instanceof ParameterizedType )
      return getRawClass( ( (ParameterizedType) type ).getRawType() );

    if( type instanceof TypeVariable )
      return getBoundClasses( (TypeVariable) type ).get( 0 );

    if( type instanceof WildcardType )
      return getRawClass( ( (WildcardType) type ).getUpperBounds()[ 0 ] );

    if( type instanceof GenericArrayType )
      return Array.newInstance( getRawClass( ( (GenericArrayType) type ).getGenericComponentType() ), 0 ).getClass();

    return Object.class;
  }
}
