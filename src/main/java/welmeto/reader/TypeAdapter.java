/*
 * Converts values read from a request into the Java types that methods, setters and fields
 * declare. adapt is the entry point: it hands plain values to convert, arrays to adaptItems and
 * objects to adaptObject, and these call adapt again for each element or property, so a whole
 * graph is converted depth first. The outermost adapt call on an array or object installs a
 * per-thread identity map of converted values and removes it on return; adaptItems and adaptObject
 * record each result there before filling it. canAdapt answers the same question without building
 * anything, and findSetter uses it to choose among overloaded setters.
 */
package welmeto.reader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.w3c.dom.Node;

import welmeto.config.AbstractMappingsConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.exceptions.AdaptingException;
import welmeto.exceptions.UnAdaptableTypeException;
import welmeto.types.IAdaptingType;
import welmeto.util.ClassLoaders;
import welmeto.util.XmlUtil;
import welmeto.util.reflect.TypeUtils;

/**
 * The adaptation rules: turn a request value (an IAdaptingType, or the plain Java value a
 * ConcreteObject holds) into the Java type a method, setter or field asks for. A target type that
 * is an IAdaptingType gets the request value itself. Within one adaptation, an array or object
 * that the request refers to several times becomes one Java object, so shared and cyclic
 * references survive.
 */
public class TypeAdapter
{
  private static final ThreadLocal<Map<Object, Object>> adapted = new ThreadLocal<Map<Object, Object>>();

  public static Object adapt( Object value, Type type ) throws AdaptingException
  {
    Class cls = TypeUtils.getRawClass( type );

    if( IAdaptingType.class.isAssignableFrom( cls ) && cls.isInstance( value ) )
      return value;

    try
    {
      if( value instanceof ConcreteObject )
        return convert( ( (ConcreteObject) value ).defaultAdapt(), type, cls );

      if( !( value instanceof ArrayType || value instanceof AnonymousObject ) )
        return convert( value, type, cls );

      // Only the outermost array-or-object call finds no map; it installs one and re-enters
      // itself, and the finally removes it, so a later request on the same thread starts empty
      // even when adapting throws.
      Map<Object, Object> cache = adapted.get();

      if( cache == null )
      {
        adapted.set( new IdentityHashMap<Object, Object>() );

        try
        {
          return adapt( value, type );
        }
        finally
        {
          adapted.remove();
        }
      }

      // A value already converted in this adaptation is reused, which closes cycles; the class
      // check makes the same request value convert anew when it is asked for as a different target
      // type.
      Object done = cache.get( value );

      if( done != null && cls.isInstance( done ) )
        return done;

      if( value instanceof ArrayType )
        return adaptItems( value, ( (ArrayType) value ).getArray(), type, cls );

      return adaptObject( (AnonymousObject) value, type, cls );
    }
    catch( AdaptingException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new AdaptingException( "unable to adapt " + value + " to " + type + ": " + e, e );
    }
  }

  /**
   * The value as its default Java type: Object[] for arrays, HashMap for untyped objects, the
   * mapped class for typed objects, all deep.
   */
  public static Object defaultAdapt( IAdaptingType value )
  {
    try
    {
      return adapt( value, Object.class );
    }
    catch( AdaptingException e )
    {
      // Rethrown unchecked because the method declares no checked exception.
      throw new UnAdaptableTypeException( e.getMessage(), e );
    }
  }

  public static boolean canAdapt( Object value, Type type )
  {
    Class cls = TypeUtils.getRawClass( type );

    if( IAdaptingType.class.isAssignableFrom( cls ) && cls.isInstance( value ) )
      return true;

    if( value instanceof ArrayType )
    {
      // A non-array target accepts any Collection or any supertype of Object[], such as Object,
      // without checking the items.
      if( !cls.isArray() )
        return Collection.class.isAssignableFrom( cls ) || cls.isAssignableFrom( Object[].class );

      // For an array target every element must adapt to the component type; an empty array always
      // passes.
      for( Object item : ( (ArrayType) value ).getArray() )
        if( !canAdapt( item, cls.getComponentType() ) )
          return false;

      return true;
    }

    if( value instanceof AnonymousObject )
    {
      Class named = value instanceof NamedObject ? ( (NamedObject) value ).getMappedClass() : null;
      // Matches the choices adaptObject makes: a mapped class that fits the target, Object, any
      // Map, or a bean class after the abstract mapping.
      return named != null && cls.isAssignableFrom( named ) || cls == Object.class || Map.class.isAssignableFrom( cls ) || isBean( getConcreteClass( cls ) );
    }

    try
    {
      // Plain values are tested by really converting them and discarding the result; any exception
      // means no.
      convert( value instanceof ConcreteObject ? ( (ConcreteObject) value ).defaultAdapt() : value, type, cls );
      return true;
    }
    catch( Exception e )
    {
      return false;
    }
  }

  /**
   * The concrete class an abstract class or interface is mapped to in the abstract class mappings;
   * the class itself when it has no mapping.
   */
  public static Class getConcreteClass( Class cls )
  {
    String mapped = AbstractMappingsConfig.getMappedClass( cls.getName() );

    try
    {
      return mapped == null ? cls : ClassLoaders.loadClass( mapped );
    }
    catch( ClassNotFoundException e )
    {
      return cls;
    }
  }

  /**
   * Sets a bean's properties from request values: through a public setter when the class has one
   * for the name, else through the field of that name, public or not.
   */
  public static void setProperties( Object bean, Map<String, IAdaptingType> properties ) throws Exception
  {
    for( Map.Entry<String, IAdaptingType> entry : properties.entrySet() )
    {
      // Keys lose their prefix before matching; a key with neither a matching setter nor a field
      // is skipped.
      String name = SerializationConfigHandler.getWithoutPrefix( entry.getKey() );
      Method setter = findSetter( bean.getClass(), name, entry.getValue() );

      if( setter != null )
      {
        setter.invoke( bean, adapt( entry.getValue(), setter.getGenericParameterTypes()[ 0 ] ) );
        continue;
      }

      Field field = findField( bean.getClass(), name );

      if( field != null )
        field.set( bean, adapt( entry.getValue(), field.getGenericType() ) );
    }
  }

  private static Method findSetter( Class cls, String name, Object value )
  {
    // For "age" this looks for setAge; the first public method, inherited ones included, whose
    // single parameter the value can adapt to is used, so overloads are chosen by the value.
    String setterName = "set" + Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );

    for( Method method : cls.getMethods() )
      if( method.getName().equals( setterName ) && method.getParameterTypes().length == 1 && canAdapt( value, method.getGenericParameterTypes()[ 0 ] ) )
        return method;

    return null;
  }

  private static Field findField( Class cls, String name )
  {
    // Walks from the class up through its superclasses, so the nearest declaration wins; a static
    // field of that name ends the search with null.
    for( Class type = cls; type != null; type = type.getSuperclass() )
      try
      {
        Field field = type.getDeclaredField( name );

        if( Modifier.isStatic( field.getModifiers() ) )
          return null;

        // Lets private and protected fields be set as well.
        field.setAccessible( true );
        return field;
      }
      catch( NoSuchFieldException e )
      {
      }

    return null;
  }

  private static boolean isBean( Class cls )
  {
    return !cls.isInterface() && !Modifier.isAbstract( cls.getModifiers() ) && !cls.isArray() && !cls.isPrimitive() && !cls.getName().startsWith( "java." );
  }

  /**
   * Whether the class has a no-arg constructor; a typed object of a class without one (e.g. an
   * inner class) is read as a map where any object will do.
   */
  private static boolean isCreatable( Class cls )
  {
    try
    {
      // A constructor of any visibility counts, because adaptObject makes it accessible.
      cls.getDeclaredConstructor();
      return true;
    }
    catch( NoSuchMethodException e )
    {
      return false;
    }
  }

  private static Type getTypeArgument( Type type, int index )
  {
    // For Map<String, Integer> and index 1 this gives Integer; a raw type gives Object.
    return type instanceof ParameterizedType ? ( (ParameterizedType) type ).getActualTypeArguments()[ index ] : Object.class;
  }

  private static void remember( Object value, Object result )
  {
    Map<Object, Object> cache = adapted.get();

    // When convert reaches adaptItems outside an array-or-object adaptation there is no map, and
    // nothing is recorded.
    if( cache != null )
      cache.put( value, result );
  }

  private static Object adaptItems( Object value, Object[] items, Type type, Class cls ) throws Exception
  {
    if( cls.isArray() || cls.isAssignableFrom( Object[].class ) )
    {
      // For List<String>[] the item type is List<String>, for int[] it is int, and a target such
      // as Object gets an Object[].
      Type itemType = type instanceof GenericArrayType ? ( (GenericArrayType) type ).getGenericComponentType() : cls.isArray() ? cls.getComponentType() : Object.class;
      Object array = Array.newInstance( TypeUtils.getRawClass( itemType ), items.length );
      // Recorded before the items are adapted, so an item referring back to this array gets the
      // same, partly filled array.
      remember( value, array );

      for( int i = 0; i < items.length; i++ )
        Array.set( array, i, adapt( items[ i ], itemType ) );

      return array;
    }

    if( !Collection.class.isAssignableFrom( cls ) )
      throw new AdaptingException( "unable to adapt an array to " + type );

    Collection collection;

    // A concrete class is built with its public no-arg constructor; otherwise SortedSet gets a
    // TreeSet, another Set a HashSet, List or Collection an ArrayList, and a type ArrayList does
    // not fit, such as Queue, a LinkedList.
    if( !cls.isInterface() && !Modifier.isAbstract( cls.getModifiers() ) )
      collection = (Collection) cls.newInstance();
    else if( SortedSet.class.isAssignableFrom( cls ) )
      collection = new TreeSet();
    else if( Set.class.isAssignableFrom( cls ) )
      collection = new HashSet();
    else
      collection = cls.isAssignableFrom( ArrayList.class ) ? new ArrayList() : new LinkedList();

    remember( value, collection );

    for( Object item : items )
      collection.add( adapt( item, getTypeArgument( type, 0 ) ) );

    return collection;
  }

  private static Object adaptObject( AnonymousObject object, Type type, Class cls ) throws Exception
  {
    Class named = object instanceof NamedObject ? ( (NamedObject) object ).getMappedClass() : null;

    // A typed object becomes its mapped class only when that class fits the target and has a
    // no-arg constructor; the bean path below then builds it.
    if( named != null && cls.isAssignableFrom( named ) && isCreatable( named ) )
      cls = named;
    else if( cls == Object.class || Map.class.isAssignableFrom( cls ) )
    {
      Map map;

      // For an interface or Object the first of HashMap, TreeMap, ConcurrentHashMap and
      // ConcurrentSkipListMap that fits is used, so SortedMap gets a TreeMap.
      if( !cls.isInterface() && cls != Object.class )
        map = (Map) cls.newInstance();
      else if( cls.isAssignableFrom( HashMap.class ) )
        map = new HashMap();
      else if( cls.isAssignableFrom( TreeMap.class ) )
        map = new TreeMap();
      else if( cls.isAssignableFrom( ConcurrentHashMap.class ) )
        map = new ConcurrentHashMap();
      else
        map = cls.isAssignableFrom( ConcurrentSkipListMap.class ) ? new ConcurrentSkipListMap() : new HashMap();

      remember( object, map );

      for( Map.Entry<String, IAdaptingType> entry : object.properties.entrySet() )
      {
        // Values adapt to the second type argument; keys stay as sent, without the prefix removal
        // setProperties applies.
        Object item = adapt( entry.getValue(), getTypeArgument( type, 1 ) );

        // Hashtable and ConcurrentMap reject null values, so null properties are left out of them.
        if( item != null || !( map instanceof Hashtable || map instanceof ConcurrentMap ) )
          map.put( entry.getKey(), item );
      }

      return map;
    }

    cls = getConcreteClass( cls );

    if( !isBean( cls ) )
      throw new AdaptingException( "unable to adapt an object to " + type );

    Constructor constructor = cls.getDeclaredConstructor();
    constructor.setAccessible( true );
    Object bean = constructor.newInstance();
    // Recorded before the properties are set, so a property pointing back at this object receives
    // this same bean.
    remember( object, bean );
    setProperties( bean, object.properties );
    return bean;
  }

  /**
   * Converts a plain Java value: numbers, strings, booleans, characters, dates, enums (by name or
   * ordinal), XML, and arrays or collections element by element.
   */
  private static Object convert( Object value, Type type, Class cls ) throws Exception
  {
    if( value == null )
      return cls.isPrimitive() ? Array.get( Array.newInstance( cls, 1 ), 0 ) : null;

    if( cls.isPrimitive() )
      cls = Array.get( Array.newInstance( cls, 1 ), 0 ).getClass();

    if( cls.isInstance( value ) )
      return value;

    if( value instanceof Object[] || value instanceof Collection )
      return adaptItems( value, value instanceof Collection ? ( (Collection) value ).toArray() : (Object[]) value, type, cls );

    if( cls == String.class )
      return value instanceof Node ? XmlUtil.toString( (Node) value ) : value.toString();

    if( cls.isEnum() )
      return value instanceof Number ? cls.getEnumConstants()[ ( (Number) value ).intValue() ] : Enum.valueOf( cls, value.toString() );

    if( cls == Character.class )
      return value.toString().charAt( 0 );

    if( cls == Boolean.class )
      return value instanceof Number ? ( (Number) value ).doubleValue() != 0 : Boolean.valueOf( value.toString() );

    if( Date.class.isAssignableFrom( cls ) || cls == Calendar.class )
    {
      // The source must be a Date or a number of milliseconds. A Date subclass needs a public
      // constructor taking a long; Calendar gets a default calendar set to that instant.
      long time = value instanceof Date ? ( (Date) value ).getTime() : ( (Number) value ).longValue();

      if( cls != Calendar.class )
        return cls.getConstructor( long.class ).newInstance( time );

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis( time );
      return calendar;
    }

    if( !Number.class.isAssignableFrom( cls ) )
      throw new AdaptingException( "unable to adapt " + value.getClass().getName() + " to " + type );

    // Booleans become 1 or 0, Dates their milliseconds, anything else its trimmed text parsed as a
    // BigDecimal, so " 12.5 " gives 12.5 and "abc" throws.
    Number number = value instanceof Number ? (Number) value : value instanceof Boolean ? (Number) ( (Boolean) value ? 1 : 0 ) :
                    value instanceof Date ? (Number) ( (Date) value ).getTime() : new BigDecimal( value.toString().trim() );

    // Narrowing follows Number's rules: 12.5 to Integer gives 12.
    if( cls == Integer.class )
      return number.intValue();
    if( cls == Long.class )
      return number.longValue();
    if( cls == Double.class )
      return number.doubleValue();
    if( cls == Float.class )
      return number.floatValue();
    if( cls == Short.class )
      return number.shortValue();
    if( cls == Byte.class )
      return number.byteValue();
    if( cls == BigDecimal.class )
      return new BigDecimal( number.toString() );
    // The fraction is dropped: 12.9 gives 12.
    if( cls == BigInteger.class )
      return new BigDecimal( number.toString() ).toBigInteger();
    // Another Number target, such as Number itself, takes the value when it already is one.
    if( cls.isInstance( number ) )
      return number;

    throw new AdaptingException( "unable to adapt " + value.getClass().getName() + " to " + type );
  }
}
