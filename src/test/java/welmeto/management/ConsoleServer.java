package welmeto.management;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;

import acme.billing.Billing;
import acme.billing.BillingHome;
import welmeto.TestWebApp;

/**
 * The web application as the console reaches it: the shipped welmeto-config.xml (its EJB service
 * browser finds the billing bean's home in a JNDI naming service, an RMI registry on this
 * machine), and whose ACL has the user admin in the role administrator.
 */
public class ConsoleServer extends TestWebApp
{
  /**
   * The closing tag is part of the searched text, so the edit below puts the new element straight
   * after the EJB browser and never after another browser.
   */
  private static final String EJB_BROWSER = "<className>welmeto.management.servicebrowser.browsers.EJBBrowser</className></serviceBrowser>";

  /**
   * The edit that adds the Hibernate browser after the shipped EJB browser, as a user adds it (its
   * hibernate.cfg.xml, on the test database, maps com.example.shop and is on the class path).
   */
  public static final String[] HIBERNATE_BROWSER = { EJB_BROWSER, EJB_BROWSER +
    "<serviceBrowser><className>welmeto.management.servicebrowser.browsers.HibernateBrowser</className></serviceBrowser>" };

  private final BillingHomeBean home = new BillingHomeBean();
  private Registry registry;

  /**
   * The shipped configuration with each text of the pairs given replaced by the text after it.
   */
  public ConsoleServer( String... edits )
  {
    super( edits );
  }

  /**
   * The billing bean's home, as an EJB container binds it.
   */
  public static class BillingHomeBean implements BillingHome
  {
    public Billing create()
    {
      return null;
    }

    public void remove( Handle handle )
    {
    }

    public void remove( Object primaryKey )
    {
    }

    public EJBMetaData getEJBMetaData()
    {
      return null;
    }

    public HomeHandle getHomeHandle()
    {
      return null;
    }
  }

  @Override
  public TestWebApp start() throws Exception
  {
    int port = freePort();
    // A free port rather than a fixed one, so a registry already running on this machine does not
    // clash with this one.
    registry = LocateRegistry.createRegistry( port );
    // Port 0 exports the home on any free port. ManagementServiceTest expects the bean under the
    // name "BillingHome".
    registry.bind( "BillingHome", UnicastRemoteObject.exportObject( home, 0 ) );
    // Both properties are set before super.start(), so the EJB browser's JNDI lookups reach this
    // registry. Set later, the lookups would miss it.
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory" );
    System.setProperty( Context.PROVIDER_URL, "rmi://127.0.0.1:" + port );

    // Written before start, so the server reads this ACL when it comes up.
    write( "WEB-INF/acl.xml", "<acl><user><name>admin</name><password>secret</password><role>administrator</role></user></acl>" );
    return super.start();
  }

  @Override
  public void stop() throws Exception
  {
    // The web app is stopped first, so nothing looks up the home after it is unexported. Passing
    // true unexports even while calls are in progress.
    super.stop();
    UnicastRemoteObject.unexportObject( home, true );
    UnicastRemoteObject.unexportObject( registry, true );
    // Cleared so that later tests in the same JVM do not reach a registry that is gone.
    System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
    System.clearProperty( Context.PROVIDER_URL );
  }
}
