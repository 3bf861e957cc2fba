package welmeto.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import welmeto.exceptions.ServiceException;
import welmeto.message.Body;
import welmeto.message.Header;
import welmeto.message.Message;

/**
 * The evaluation control is registered after the standard dispatchers, so it answers only a
 * message none of them takes, and by its own dates the evaluation has expired.
 */
public class DispatchersTest
{
  @Test
  public void evaluationControlComesAfterTheStandardDispatchersAndStays() throws Exception
  {
    Dispatchers.clear();
    Field field = Dispatchers.class.getDeclaredField( "dispatchers" );
    field.setAccessible( true );
    // The private static array is read by reflection to check the registration order.
    IDispatcher[] dispatchers = (IDispatcher[]) field.get( null );

    assertTrue( dispatchers[ dispatchers.length - 2 ] instanceof Invoker );
    assertTrue( dispatchers[ dispatchers.length - 1 ] instanceof EvalControlDispatcher );

    Body body = new Body( "pkg.Service.method", "/1", new Object[ 0 ] );
    Message message = new Message( 0, new Header[ 0 ], new Body[]{ body } );
    message.setCurrentBody( 0 );
    // true means the evaluation control took the message.
    assertTrue( dispatchers[ dispatchers.length - 1 ].dispatch( message ) );
    // The answer goes to the request's response URI plus "/onStatus": "/1" gives "/1/onStatus".
    assertEquals( "/1/onStatus", body.getResponseTarget() );
    assertEquals( "Evaluation version license expired", ( (ServiceException) body.getResponseData() ).getMessage() );
  }
}
