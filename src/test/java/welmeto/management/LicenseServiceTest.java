package welmeto.management;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.ORBInfo;

/**
 * The console's About page, called over remoting: without a licence key the server runs in the
 * development mode.
 */
public class LicenseServiceTest
{
  private static final String SERVICE = LicenseService.class.getName();

  @ClassRule
  public static ConsoleServer console = new ConsoleServer();

  @Test
  public void serverWithoutKeyRunsInDevelopmentMode() throws Exception
  {
    // Edition and version come from ORBInfo, so the test follows them rather than fixed strings.
    assertEquals( ORBInfo.getServerEdition(), console.result( SERVICE, "getProductEdition" ) );
    assertEquals( ORBInfo.getVersionString(), console.result( SERVICE, "getProductVersion" ) );
    // The text reported when no licence key is present.
    assertEquals( "Development Mode (5 IP addresses limitation)", console.result( SERVICE, "getPackagingEdition" ) );
  }
}
