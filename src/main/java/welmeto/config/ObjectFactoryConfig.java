/*
 * Reads the factory entries of the section and registers them with ObjectFactories. Service
 * factories are registered against the class name whose instances they supply, and argument
 * factories against a type name. Both paths create the factory reflectively through createFactory,
 * which returns null on any failure. A factory is registered only if it implements the interface
 * its entry needs.
 */
package welmeto.config;

import org.w3c.dom.Node;

import welmeto.util.ClassLoaders;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.IServiceObjectFactory;
import welmeto.util.ObjectFactories;
import welmeto.util.log.Log;

/**
 * The object factories section:
 * &lt;serviceFactory&gt;&lt;className/&gt;&lt;serviceFactoryClassName/&gt;&lt;/serviceFactory&gt;
 * for a class whose instances a factory supplies, and
 * &lt;argumentFactory&gt;&lt;typeName/&gt;&lt;factoryClassName/&gt;&lt;/argumentFactory&gt; for
 * a type whose method arguments a factory builds from client values.
 */
public class ObjectFactoryConfig extends ConfigHandler
{
  public String getSectionWrapperName()
  {
    return "objectFactories";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node factory = getXMLNode().getFirstChild(); factory != null; factory = factory.getNextSibling() )
    {
      // Child elements of other names are ignored, and factories are registered in document order.
      if( factory.getNodeName().equals( "serviceFactory" ) )
        addServiceFactory( getChildText( factory, "serviceFactoryClassName" ), getChildText( factory, "className" ) );
      else if( factory.getNodeName().equals( "argumentFactory" ) )
        addArgumentFactory( getChildText( factory, "factoryClassName" ), getChildText( factory, "typeName" ) );
    }
  }

  public void addServiceFactory( String factoryClassName, String className )
  {
    Object factory = createFactory( factoryClassName );

    // A factory of the wrong type is dropped without a log entry. Only a failed load or
    // construction is logged, inside createFactory.
    if( factory instanceof IServiceObjectFactory )
      ObjectFactories.addServiceObjectFactory( className, (IServiceObjectFactory) factory );
  }

  public void addArgumentFactory( String factoryClassName, String typeName )
  {
    Object factory = createFactory( factoryClassName );

    if( factory instanceof IArgumentObjectFactory )
      ObjectFactories.addArgumentObjectFactory( typeName, (IArgumentObjectFactory) factory );
  }

  /**
   * Removes whatever the factories of this class were registered for.
   */
  public void removeArgumentFactoryFor( String factoryClassName )
  {
    // The key here is the factory's own class name, not the class or type name it was registered
    // for.
    ObjectFactories.removeFactories( factoryClassName );
  }

  private Object createFactory( String factoryClassName )
  {
    try
    {
      // Needs an accessible no-argument constructor. Throwable is caught, so even a linkage error
      // from the class leaves configuration running with null.
      return ClassLoaders.loadClass( factoryClassName ).newInstance();
    }
    catch( Throwable exception )
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to create the object factory " + factoryClassName, exception );

      return null;
    }
  }
}
