package welmeto.reader;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import welmeto.exceptions.AdaptingException;
import welmeto.types.IAdaptingType;

/**
 * An untyped object read from a request: named properties, each a request value. By default it
 * becomes a HashMap; it can also fill a Map or a bean the method asks for.
 */
public class AnonymousObject implements IAdaptingType
{
  /**
   * Insertion order is kept, so setters run and map entries are put in the order the properties
   * were read.
   */
  public final Map<String, IAdaptingType> properties = new LinkedHashMap<String, IAdaptingType>();

  public Class getDefaultType()
  {
    return HashMap.class;
  }

  public Object defaultAdapt()
  {
    // Adapting to Object.class gives a HashMap, or for a NamedObject its mapped class.
    return TypeAdapter.defaultAdapt( this );
  }

  public Object adapt( Type type ) throws AdaptingException
  {
    return TypeAdapter.adapt( this, type );
  }

  public boolean canAdaptTo( Type type )
  {
    return TypeAdapter.canAdapt( this, type );
  }
}
