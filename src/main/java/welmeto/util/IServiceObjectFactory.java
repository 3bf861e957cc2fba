package welmeto.util;

/**
 * Supplies the instance of a service class, for the class it is registered for (see
 * ObjectFactories).
 */
public interface IServiceObjectFactory
{
  /**
   * Called for every instance ObjectFactories.createServiceObject makes for the class.
   */
  Object createObject();
}
