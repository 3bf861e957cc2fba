package welmeto.reader;

import java.lang.reflect.Type;

import welmeto.exceptions.AdaptingException;
import welmeto.types.IAdaptingType;

/**
 * A value that is already a plain Java object (a number, boolean, date, byte array, XML document,
 * or null for null and undefined), wrapped so that it adapts like any other request value.
 */
public class ConcreteObject implements IAdaptingType
{
  private final Object value;

  public ConcreteObject( Object value )
  {
    this.value = value;
  }

  public Class getDefaultType()
  {
    // null has no class, so Object stands for it.
    return value == null ? Object.class : value.getClass();
  }

  public Object defaultAdapt()
  {
    return value;
  }

  public Object adapt( Type type ) throws AdaptingException
  {
    // TypeAdapter unwraps the held value first and converts that, never this wrapper.
    return TypeAdapter.adapt( this, type );
  }

  public boolean canAdaptTo( Type type )
  {
    return TypeAdapter.canAdapt( this, type );
  }
}
