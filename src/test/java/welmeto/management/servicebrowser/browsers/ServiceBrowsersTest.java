package welmeto.management.servicebrowser.browsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.SpringApp;
import welmeto.management.ManagementService;
import welmeto.management.servicebrowser.ServiceNode;

/**
 * The console's service tree (ManagementService.getServices and getServiceChildren) from the
 * Hibernate, EJB and Grails browsers of the configuration (the Hibernate browser's tree on the
 * shipped configuration: ManagementServiceTest).
 */
public class ServiceBrowsersTest
{
  /**
   * The EJB bean interface. Its greet method is what the browser must list under the home that
   * creates it.
   */
  public interface Greeter extends EJBObject
  {
    String greet( String name ) throws RemoteException;
  }

  public interface GreeterHome extends EJBHome
  {
    Greeter create() throws CreateException, RemoteException;
  }

  private static SpringApp spring = new SpringApp();

  @BeforeClass
  public static void start() throws Exception
  {
    // the container's naming service: Jetty's
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory" );
    Context naming = new InitialContext();
    // Every call on this home answers null. The browser needs only the home's interface, whose
    // create method returns Greeter, to find the bean's methods.
    Object home = Proxy.newProxyInstance( GreeterHome.class.getClassLoader(), new Class[]{ GreeterHome.class }, ( proxy, method, args ) -> null );
    // "shop" holds one EJB home, so it is the only context expected under "Enterprise Java Beans".
    naming.createSubcontext( "shop" ).bind( "GreeterHome", home );
    // A context without beans, which the tree must leave out.
    naming.createSubcontext( "empty" );
    spring.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    spring.stop();
    Context naming = new InitialContext();
    naming.destroySubcontext( "shop" );
    naming.destroySubcontext( "empty" );
    // Cleared so that later tests in the same JVM do not get Jetty's naming factory.
    System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
  }

  private static Object[] children( String browser, String parent ) throws Exception
  {
    // The result of getServiceChildren is an array of ServiceNode.
    return (Object[]) spring.call( ManagementService.class.getName(), "getServiceChildren", browser, parent ).result;
  }

  /**
   * The names of the nodes, in order.
   */
  private static List<String> names( Object[] nodes )
  {
    List<String> names = new ArrayList<String>();

    for( Object node : nodes )
      names.add( ( (ServiceNode) node ).Name );

    return names;
  }

  @Test
  public void browsersListTheirServices() throws Exception
  {
    // The test expects the browsers in this order, which is their names sorted.
    assertEquals( Arrays.asList( "Enterprise Java Beans", "Grails services", "Hibernate Objects" ),
                  names( (Object[]) spring.call( ManagementService.class.getName(), "getServices" ).result ) );

    // EJB homes in JNDI contexts, each a service with the methods of the bean it creates; a context
    // without beans is left out
    assertEquals( Arrays.asList( "shop" ), names( children( "Enterprise Java Beans", "" ) ) );
    ServiceNode home = (ServiceNode) children( "Enterprise Java Beans", "shop" )[ 0 ];
    assertEquals( "GreeterHome", home.Name );
    assertTrue( names( home.Items.toArray() ).contains( "greet" ) );

    // the Grails application's service artefacts by package
    ServiceNode invoices = (ServiceNode) children( "Grails services", "com.example.shop" )[ 0 ];
    assertEquals( "InvoiceService", invoices.Name );
    assertEquals( Arrays.asList( "total" ), names( invoices.Items.toArray() ) );
  }
}
