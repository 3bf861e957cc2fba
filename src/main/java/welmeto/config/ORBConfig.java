package welmeto.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.util.ObjectFactories;
import welmeto.v3types.core.DataServices;

/**
 * Base of the server configuration: the single current configuration and the sections every part
 * of the server reads.
 */
public abstract class ORBConfig
{
  protected static ORBConfig singleton;

  protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
  protected LoggingConfig loggingConfig;
  protected ClassMappingConfig classMappingConfig;
  protected ObjectFactoryConfig objectFactoryConfig;
  protected AbstractMappingsConfig abstractMappingsConfig;
  protected SerializationConfigHandler serializationConfig;

  /**
   * The current configuration; the first call loads it, from the class path when no web
   * application started it.
   */
  public static ORBConfig getORBConfig()
  {
    return ORBServerConfig.getORBConfig();
  }

  public static LoggingConfig getLoggingConfig()
  {
    return getORBConfig().loggingConfig;
  }

  public static ClassMappingConfig getClassMappingConfig()
  {
    return getORBConfig().classMappingConfig;
  }

  public static ObjectFactoryConfig getObjectFactoryConfig()
  {
    return getORBConfig().objectFactoryConfig;
  }

  public static AbstractMappingsConfig getAbstractMappingsConfig()
  {
    return getORBConfig().abstractMappingsConfig;
  }

  /**
   * Starts a new build of the configuration.
   */
  void init() throws Exception
  {
    // A fresh map keeps addPropertyValue from appending to the values of an earlier build.
    properties = new Hashtable<String, Object>();
    // the new build starts with no destinations
    new DataServices();
  }

  public abstract void saveConfig() throws IOException;

  public abstract ObjectFactories getObjectFactories();

  /**
   * The destinations and adapters of this configuration.
   */
  public DataServices getDataServices()
  {
    // Not held per configuration. This returns whatever DataServices.getInstance holds at the time
    // of the call.
    return DataServices.getInstance();
  }

  public SerializationConfigHandler getSerializationConfig()
  {
    return serializationConfig;
  }

  /**
   * A property of the properties section: a String, or an ArrayList of Strings when it has
   * several values.
   */
  public Object getProperty( String name )
  {
    return properties.get( name );
  }

  /**
   * Adds a value to a property, turning it into a list once it holds more than one.
   */
  @SuppressWarnings( "unchecked" )
  public void addPropertyValue( String name, String value )
  {
    // Example: adding "x" stores "x". Adding "y" then stores [x, y], and "z" gives [x, y, z].
    // Readers must handle both a String and an ArrayList. Hashtable throws NullPointerException
    // for a null name, or for a null first value.
    Object current = properties.get( name );

    if( current == null )
      properties.put( name, value );
    else if( current instanceof ArrayList )
      ( (ArrayList<Object>) current ).add( value );
    else
    {
      ArrayList<Object> list = new ArrayList<Object>();
      list.add( current );
      list.add( value );
      properties.put( name, list );
    }
  }
}
