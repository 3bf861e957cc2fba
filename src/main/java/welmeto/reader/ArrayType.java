package welmeto.reader;

import java.lang.reflect.Type;

import welmeto.exceptions.AdaptingException;
import welmeto.types.IAdaptingType;

/**
 * An array read from a request; its elements are request values. By default it becomes an
 * Object[] of plain Java values.
 */
public class ArrayType implements IAdaptingType
{
  private final Object[] array;

  public ArrayType( Object[] array )
  {
    // Stored as given, not copied. TypeAdapter tells repeated references apart by the identity of
    // this ArrayType.
    this.array = array;
  }

  /**
   * The elements, each an IAdaptingType.
   */
  public Object[] getArray()
  {
    return array;
  }

  public Class getDefaultType()
  {
    // Elements adapt to their own default types, so nested arrays become nested Object[].
    return Object[].class;
  }

  public Object defaultAdapt()
  {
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
