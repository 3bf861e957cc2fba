/*
 * Configures ObjectFactoryConfig from an in-memory document that maps the Only class to
 * OnlyFactory. It checks that ObjectFactories then returns the factory's single instance, and that
 * after the factory is removed, creating the service object throws IllegalAccessException.
 */
package welmeto.config;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import welmeto.util.IServiceObjectFactory;
import welmeto.util.ObjectFactories;

/**
 * Service classes get their instances from the factory the configuration names, until the
 * console deletes the factory.
 */
public class ObjectFactoryConfigTest
{
  public static class Only
  {
    /**
     * The constructor is private, so assertSame on this instance shows the object came from
     * OnlyFactory.
     */
    static final Only INSTANCE = new Only();

    private Only()
    {
    }
  }

  public static class OnlyFactory implements IServiceObjectFactory
  {
    public Object createObject()
    {
      return Only.INSTANCE;
    }
  }

  @Test
  public void serviceFactorySuppliesInstancesUntilRemoved() throws Exception
  {
    new ObjectFactories();
    ObjectFactoryConfig config = new ObjectFactoryConfig();
    config.configure( DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( (
      "<welmeto-config><objectFactories><serviceFactory><className>" + Only.class.getName() + "</className>" +
      "<serviceFactoryClassName>" + OnlyFactory.class.getName() + "</serviceFactoryClassName></serviceFactory>" +
      "</objectFactories></welmeto-config>" ).getBytes( "UTF-8" ) ) ).getDocumentElement() );

    assertSame( Only.INSTANCE, ObjectFactories.createServiceObject( Only.class.getName() ) );

    // Removal takes the factory's class name, not the name of the service class it serves.
    config.removeArgumentFactoryFor( OnlyFactory.class.getName() );
    try
    {
      ObjectFactories.createServiceObject( Only.class.getName() );
      fail( "the factory is still in use" );
    }
    catch( IllegalAccessException expected )
    {
    }
  }
}
