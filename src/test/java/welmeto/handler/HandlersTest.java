/*
 * Tests the static invocation-handler list. invoke asks each handler in list order and returns the
 * first non-null Value; a handler's thrown exception comes back wrapped as that Value. The list is
 * static and shared, and its state carries from one step of the test to the next.
 */
package welmeto.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import welmeto.util.Value;

/**
 * Invocations go to the handlers in order until one answers; a failing handler's exception is
 * the answer.
 */
public class HandlersTest
{
  /**
   * A handler whose reply is set by its one field. Null means it does not answer, an Exception is
   * thrown, and any other object is returned wrapped in a Value.
   */
  static class Handler implements IInvocationHandler
  {
    final Object answer;

    Handler( Object answer )
    {
      this.answer = answer;
    }

    public Value invoke( String targetObject, String method, Object[] arguments ) throws Exception
    {
      if( answer instanceof Exception )
        throw (Exception) answer;

      // A null return lets Handlers move on to the next handler in the list.
      return answer == null ? null : new Value( answer );
    }

    public String getName()
    {
      return "test handler";
    }
  }

  @Test
  public void firstAnsweringHandlerWinsAndExceptionsComeBackAsTheValue()
  {
    Handlers handlers = new Handlers();
    Exception failure = new IllegalStateException( "down" );
    Handler silent = new Handler( null );
    Handler failing = new Handler( failure );
    // The silent handler is first, so the result must come from the second handler: "first".
    Handlers.addInvocationHandler( silent );
    Handlers.addInvocationHandler( new Handler( "first" ) );
    Handlers.addInvocationHandler( failing );

    assertEquals( "first", handlers.invoke( "pkg.Svc", "m", new Object[ 0 ] ).getObject() );

    // Overwrites slot 1 of the returned array. The assertion after it passes only because invoke
    // reads this same array, giving [silent, failing, failing].
    Handlers.getInvocationHandlers()[ 1 ] = failing;
    assertSame( failure, handlers.invoke( "pkg.Svc", "m", new Object[ 0 ] ).getObject() );

    // Called twice because failing now fills two slots. Afterwards only silent is left, so invoke
    // returns null and the length is 1, provided the list held nothing else before the test.
    Handlers.removeInvocationHandler( failing );
    Handlers.removeInvocationHandler( failing );
    assertNull( handlers.invoke( "pkg.Svc", "m", new Object[ 0 ] ) );
    assertEquals( 1, Handlers.getInvocationHandlers().length );
  }
}
