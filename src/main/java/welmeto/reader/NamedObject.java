package welmeto.reader;

import welmeto.config.ClassMappingConfig;
import welmeto.util.ClassLoaders;

/**
 * A typed object read from a request: the client's class alias and its properties. It becomes an
 * instance of the Java class the alias is mapped to (class mappings), else of the class the alias
 * names; a HashMap when there is no such class.
 */
public class NamedObject extends AnonymousObject
{
  private final String typeName;
  private Class mappedClass;
  private boolean resolved;

  public NamedObject( String typeName )
  {
    this.typeName = typeName;
  }

  public String getTypeName()
  {
    return typeName;
  }

  /**
   * The Java class of the object, or null when neither the mapping nor the alias names a class;
   * looked up once.
   */
  public Class getMappedClass()
  {
    // Looked up only once. resolved is set even when loading fails, so a missing class is not
    // retried for this object.
    if( !resolved )
    {
      String className = ClassMappingConfig.getServerClass( typeName );

      try
      {
        // A configured mapping wins; without one the alias itself is tried as a Java class name.
        // Load or link failures leave mappedClass null.
        mappedClass = ClassLoaders.loadClass( className == null ? typeName : className );
      }
      catch( ClassNotFoundException e )
      {
      }
      catch( LinkageError e )
      {
      }

      resolved = true;
    }

    return mappedClass;
  }

  @Override
  public Class getDefaultType()
  {
    Class type = getMappedClass();
    return type == null ? super.getDefaultType() : type;
  }
}
