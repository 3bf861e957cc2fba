/*
 * Exercises the console's business intelligence service with the Hibernate browser added after the
 * EJB browser, so getServices returns the EJB top node at index 0 and "Hibernate Objects" at index
 * 1. Selections are sent one node at a time, with Parent set on the client; the checks then fetch
 * the nodes again to see the server's state. saveSelection writes the selection to
 * welmeto-config.xml, and cancelSelection goes back to the last saved selection. Both tests share
 * the one server the class rule starts.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.management.rbimanagement.ServerConfiguration;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceNode;

/**
 * The console's business intelligence page, called over remoting: the methods selected for
 * monitoring in the service tree and the server they are reported to.
 */
public class RBIManagementServiceTest
{
  private static final String SERVICE = RBIManagementService.class.getName();

  /**
   * The shipped configuration with the Hibernate browser added.
   */
  @ClassRule
  public static ConsoleServer console = new ConsoleServer( ConsoleServer.HIBERNATE_BROWSER );

  /**
   * The bean's node as the console holds it: under the browser's top node.
   */
  private static Service bean() throws Exception
  {
    // Both nodes come from fresh calls, so their Selected fields show the server's current
    // selection.
    ServiceNode top = (ServiceNode) ( (Object[]) console.result( SERVICE, "getServices" ) )[ 0 ];
    Service bean = (Service) ( (Object[]) console.result( SERVICE, "getServiceChildren", top.Name, "" ) )[ 0 ];
    bean.Parent = top;
    return bean;
  }

  private static String saved() throws Exception
  {
    return console.read( "WEB-INF/classes/welmeto-config.xml" );
  }

  /**
   * A namespace of the Hibernate tree holds the session service among its items, not a method.
   */
  @Test
  public void aSelectedHibernateNamespaceIsShownSelected() throws Exception
  {
    // Index 1 holds the Hibernate top node because HIBERNATE_BROWSER adds that browser after the
    // EJB one.
    ServiceNode hibernate = (ServiceNode) ( (Object[]) console.result( SERVICE, "getServices" ) )[ 1 ];
    assertEquals( "Hibernate Objects", hibernate.Name );
    ServiceNode com = (ServiceNode) ( (Object[]) console.result( SERVICE, "getServiceChildren", hibernate.Name, "" ) )[ 0 ];
    com.Parent = hibernate;
    com.Selected = ServiceNode.FULLY_SELECTED;
    console.result( SERVICE, "selectNode", com );
    // The children are fetched again so the assertion reads the state kept by the server, not the
    // node changed here.
    com = (ServiceNode) ( (Object[]) console.result( SERVICE, "getServiceChildren", hibernate.Name, "" ) )[ 0 ];
    assertEquals( "com", com.Name );
    assertEquals( ServiceNode.FULLY_SELECTED, com.Selected );
  }

  @Test
  public void selectedMethodsAreShownSavedAndRestored() throws Exception
  {
    Service bean = bean();
    assertEquals( ServiceNode.NOT_SELECTED, bean.Selected );
    ServiceNode bill = bean.findItem( "bill" );
    // On the client, bill is marked fully selected and the bean partially selected, as the console
    // shows it, but only bill is sent.
    bill.Selected = ServiceNode.FULLY_SELECTED;
    bean.Selected = ServiceNode.PARTIALLY_SELECTED;
    console.result( SERVICE, "selectNode", bill );
    bean = bean();
    assertEquals( ServiceNode.PARTIALLY_SELECTED, bean.Selected );
    assertEquals( ServiceNode.FULLY_SELECTED, bean.findItem( "bill" ).Selected );
    // The bean's other method stays unselected, which is why the bean shows as only partially
    // selected.
    assertEquals( ServiceNode.NOT_SELECTED, bean.findItem( "getInvoices" ).Selected );

    console.result( SERVICE, "saveSelection" );
    // The saved entry names the home and the method with its parameter types.
    assertTrue( saved().contains( "<monitoredClass>BillingHome.bill( string, double )</monitoredClass>" ) );

    // The list is final so the anonymous observer can add to it. The observer is added after the
    // first save, so only saves made later are recorded.
    final List<Object> notices = new ArrayList<Object>();
    RBIManagementService.getInstance().addObserver( new Observer()
    {
      public void update( Observable observable, Object notice )
      {
        notices.add( notice );
      }
    } );

    bill = bean.findItem( "bill" );
    bill.Selected = ServiceNode.NOT_SELECTED;
    // Deselecting changes only the held selection; cancelSelection below goes back to the saved
    // one, in which bill is selected.
    console.result( SERVICE, "deselectNode", bill );
    assertEquals( ServiceNode.NOT_SELECTED, bean().Selected );
    console.result( SERVICE, "cancelSelection" );
    assertEquals( ServiceNode.FULLY_SELECTED, bean().findItem( "bill" ).Selected );

    ServerConfiguration server = new ServerConfiguration();
    server.ServerAddress = "localhost";
    server.Port = 9090;
    // saveConfiguration writes the address into welmeto-config.xml, as the check two lines down
    // shows, and loadConfiguration reads back the port.
    console.result( SERVICE, "saveConfiguration", server );
    assertEquals( 9090, ( (ServerConfiguration) console.result( SERVICE, "loadConfiguration" ) ).Port );
    assertTrue( saved().contains( "<serverAddress>localhost</serverAddress>" ) );

    console.result( SERVICE, "saveSelection" );
    // Requires exactly one notice, SELECTION_SAVED, from this second save: the deselect, the
    // cancel and saveConfiguration above added none.
    assertEquals( Arrays.asList( RBIManagementService.SELECTION_SAVED ), notices );
  }
}
