/*
 * Runs TestService.repeat through a test web app whose invocation section registers one marking
 * observer under four appliesTo patterns, and counts from the returned text how many of them ran.
 * Around each call it reads the performance monitor's invocation count for repeat while toggling
 * instrumentation through the configuration service, so the count may only rise while
 * instrumentation is on.
 */
package welmeto.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import welmeto.TestService;
import welmeto.TestWebApp;
import welmeto.management.monitoring.performance.InvocationPerformanceMonitor;

/**
 * The invocation observers of the invocation section run around the calls of their class and
 * package, and the instrumentation setting switches the performance monitor on and off.
 */
public class InvocationTest
{
  /**
   * Marks a text result with a "+" for each observer that saw the call.
   */
  public static class Marker implements IInvocationMonitor
  {
    public void HandlePreInvoke( Method method, Object object, Object[] arguments )
    {
    }

    public Object HandlePostInvoke( Method method, Object object, Object[] arguments, Object result, boolean isException )
    {
      // Appends one "+" to string results; the expected "abab++" shows the second observer
      // receives the value the first one already marked. Non-string results yield null.
      return result instanceof String ? result + "+" : null;
    }
  }

  private static long count()
  {
    // Method info for repeat exists only once the monitor has recorded a call, so a missing entry
    // counts as 0.
    return InvocationPerformanceMonitor.getInstance().getORBMethodInfo( TestService.class.getName(), "repeat" ) == null ? 0 :
           InvocationPerformanceMonitor.getInstance().getORBMethodInfo( TestService.class.getName(), "repeat" ).getInvocationCount();
  }

  @Test
  public void observersAndPerformanceMonitorSeeTheCalls() throws Exception
  {
    String observer = "<observer class=\"" + Marker.class.getName() + "\" appliesTo=\"";
    TestWebApp app = new TestWebApp( "<crossOrigin/>", "<crossOrigin/><invocation><observers>" +
                                     observer + TestService.class.getName() + "\"/>" + observer + "welmeto.*\"/>" +
                                     observer + "welmeto.util.*\"/>" + observer + "welmeto.TestServiceX\"/></observers></invocation>",
                                     "<instrumentation>no<", "<instrumentation>yes<" ).start();
    String service = TestService.class.getName();

    try
    {
      long before = count();
      // repeat("ab", 2) gives "abab"; two marks mean only the class entry and "welmeto.*" match,
      // not "welmeto.util.*" or "welmeto.TestServiceX".
      assertEquals( "abab++", app.call( service, "repeat", "ab", 2 ).result );
      assertEquals( before + 1, count() );

      // With instrumentation off, the next call must leave the count unchanged.
      app.call( "welmeto.management.ConfigurationService", "enableInstrumentation", false );
      app.call( service, "repeat", "ab", 2 );
      assertEquals( before + 1, count() );

      app.call( "welmeto.management.ConfigurationService", "enableInstrumentation", true );
      app.call( service, "repeat", "ab", 2 );
      assertEquals( before + 2, count() );
    }
    finally
    {
      app.stop();
    }
  }
}
