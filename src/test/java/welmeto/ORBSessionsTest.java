package welmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.session.AbstractSessionCache;
import org.junit.Test;

/**
 * The sessions listener counts the live sessions of the web application, and the shutdown
 * hook the servlet registers notifies the shutdown listeners.
 */
public class ORBSessionsTest
{
  /**
   * JUnit creates a new instance for each test, so this counts only the listener added below.
   */
  private int shutdowns;

  @Test
  public void sessionsAreCountedAndShutdownListenersNotified() throws Exception
  {
    TestWebApp app = new TestWebApp().start();
    ORBSessions sessions = ORBSessions.getInstance();
    assertEquals( 0, sessions.getSessionCount() );

    // The call through the servlet opens a session, which the listener counts.
    app.call( TestService.class.getName(), "count" );
    assertEquals( 1, sessions.getSessionCount() );

    ( (AbstractSessionCache) app.context.getSessionHandler().getSessionCache() ).setInvalidateOnShutdown( true );
    // The count falls to 0 only because sessions are invalidated on shutdown, as set just above.
    app.stop();
    assertEquals( 0, sessions.getSessionCount() );

    // the hook is in place; the JVM would run it on exit
    assertTrue( Runtime.getRuntime().removeShutdownHook( ORBShutdown.getInstance() ) );
    // Added again so the hook stays registered for the rest of the JVM.
    Runtime.getRuntime().addShutdownHook( ORBShutdown.getInstance() );

    ORBShutdown.getInstance().addListener( new IShutdownListener()
    {
      public void shutdown()
      {
        shutdowns++;
      }
    } );
    // Runs the hook now rather than at exit; the listener must be called exactly once.
    ORBShutdown.getInstance().run();
    assertEquals( 1, shutdowns );
  }
}
