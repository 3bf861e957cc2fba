package welmeto.types;

import java.lang.reflect.Type;

import welmeto.exceptions.AdaptingException;

/**
 * A value read from a request, not yet turned into the Java type a method asks for.
 */
public interface IAdaptingType
{
  /**
   * The Java type the value takes when nothing asks for another.
   */
  Class getDefaultType();

  /**
   * The value as its default type.
   */
  Object defaultAdapt();

  /**
   * The value as the given type.
   */
  Object adapt( Type type ) throws AdaptingException;

  /**
   * Lets a caller test a type before calling adapt, which throws when it can't adapt.
   */
  boolean canAdaptTo( Type type );
}
