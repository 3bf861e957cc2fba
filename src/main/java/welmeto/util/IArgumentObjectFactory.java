package welmeto.util;

import java.lang.reflect.Type;

import welmeto.types.IAdaptingType;

/**
 * Builds the argument of a service method from the value a client sent, for the argument types it
 * is registered for (see ObjectFactories).
 */
public interface IArgumentObjectFactory
{
  /**
   * Used instead of TypeAdapter, but only while the argument is still an IAdaptingType.
   */
  Object createObject( IAdaptingType argument );

  boolean canAdapt( IAdaptingType argument, Type type );
}
