package welmeto.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.ClassRule;
import org.junit.Test;

import com.example.shop.Customer;

import welmeto.SpringApp;
import welmeto.TestWebApp.Answer;
import welmeto.client.IoEngine;
import welmeto.reader.AMF0Reader;
import welmeto.reader.NamedObject;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.MessageWriter;

/**
 * The Hibernate session of HibernateBrowser's session factory (hibernate.cfg.xml: the customer
 * table of the MariaDB test database), called as the target "package.HibernateSession".
 */
public class HibernateHandlerTest
{
  private static final String SESSION = "com.example.shop.HibernateSession";

  @ClassRule
  public static SpringApp spring = new SpringApp();

  /**
   * The query methods take the calls that build the query, each [ method, arguments... ].
   */
  private static Answer query( String method, Object[]... calls ) throws Exception
  {
    // The cast passes the calls array as one argument instead of spreading it over the varargs.
    return spring.call( SESSION, method, (Object) calls );
  }

  @Test
  public void sessionQueriesAndGetsEntities() throws Exception
  {
    // Ordered by id, so index 1 is the second customer, "y".
    Object[] customers = (Object[]) query( "list", new Object[]{ "createQuery", "from Customer order by id" } ).result;
    assertEquals( "y", ( (Customer) customers[ 1 ] ).getName() );

    Customer y = (Customer) query( "uniqueResult", new Object[]{ "createQuery", "from Customer where name = :name" },
                                   new Object[]{ "setString", "name", "y" } ).result;
    assertEquals( 2, y.getId().intValue() );

    // the short entity name is resolved, the number becomes the Integer id
    assertEquals( "x", ( (Customer) spring.call( SESSION, "get", "Customer", 1 ).result ).getName() );

    // a query that fails rolls the transaction back and answers the fault
    assertEquals( "Nowhere is not mapped [from Nowhere]", query( "list", new Object[]{ "createQuery", "from Nowhere" } ).fault.getMessage() );
  }

  /**
   * load answers a Hibernate proxy of the entity: it goes out under the proxy's class name, with
   * the entity's properties (its lazy-loading state is on the configuration's ignore list).
   */
  @Test
  public void loadAnswersTheEntityThroughItsProxy() throws Exception
  {
    // The request is built by hand so the reply can be read back as the raw typed object rather
    // than through the test app's call.
    AMF0Formatter request = new AMF0Formatter();
    request.beginWriteMessage( 0 );
    request.beginWriteBodies( 1 );
    request.beginWriteBody( SESSION + ".load", "/1" );
    // The arguments are the entity's full class name and the id 2.
    MessageWriter.writeValue( new Object[]{ "com.example.shop.Customer", 2 }, request );
    request.endWriteBody();

    byte[] reply = new IoEngine().send( spring.gateway(), request.getBytes() );
    NamedObject proxy = (NamedObject) new AMF0Reader().readMessage( new ByteArrayInputStream( reply ) ).getBodies()[ 0 ].getRequestData();
    // A prefix check, because the proxy's class name starts with the entity's class name and adds
    // to it.
    assertTrue( proxy.getTypeName().startsWith( Customer.class.getName() ) );
    assertEquals( "y", proxy.properties.get( "name" ).defaultAdapt() );
  }
}
