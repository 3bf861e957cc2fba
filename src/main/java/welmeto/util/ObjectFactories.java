package welmeto.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The factories the object factory section registers: service factories create the instances of
 * service classes, argument factories build method arguments of a type from client values.
 */
public class ObjectFactories
{
  private static final Map<String, IServiceObjectFactory> serviceFactories = new ConcurrentHashMap<String, IServiceObjectFactory>();
  private static final Map<String, IArgumentObjectFactory> argumentFactories = new ConcurrentHashMap<String, IArgumentObjectFactory>();

  /**
   * Forgets every factory, for a new configuration.
   */
  public ObjectFactories()
  {
    // The maps are static, so any new ObjectFactories wipes the registrations every caller sees.
    serviceFactories.clear();
    argumentFactories.clear();
  }

  /**
   * An instance of the class: from its service factory when one is registered, else made with
   * the class's no-arg constructor.
   */
  public static Object createServiceObject( String className ) throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    // Looked up by exact class name; a registered factory is asked on every call.
    IServiceObjectFactory factory = serviceFactories.get( className );

    if( factory != null )
      return factory.createObject();

    // Loaded through the context class loader and needs an accessible no-arg constructor.
    return ClassLoaders.loadClass( className ).newInstance();
  }

  public static void addServiceObjectFactory( String className, IServiceObjectFactory factory )
  {
    // A later registration for the same name replaces the earlier one; ConcurrentHashMap rejects a
    // null factory.
    serviceFactories.put( className, factory );
  }

  public static void addArgumentObjectFactory( String typeName, IArgumentObjectFactory factory )
  {
    argumentFactories.put( typeName, factory );
  }

  public static IArgumentObjectFactory getArgumentObjectFactory( String typeName )
  {
    return argumentFactories.get( typeName );
  }

  /**
   * Removes every registration, service or argument, made with a factory of the given class.
   */
  public static void removeFactories( String factoryClassName )
  {
    // Compared by class name, so registrations made with any instance of that class are removed.
    serviceFactories.values().removeIf( factory -> factory.getClass().getName().equals( factoryClassName ) );
    argumentFactories.values().removeIf( factory -> factory.getClass().getName().equals( factoryClassName ) );
  }
}
