package welmeto.management;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.ORBInfo;
import welmeto.util.AmazonUtil;

/**
 * The console's About page, called over remoting: without a licence key the server runs in the
 * development mode.
 */
public class LicenseServiceTest
{
  private static final String SERVICE = LicenseService.class.getName();

  @BeforeClass
  public static void start() throws Exception
  {
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
    ConsoleServer.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ConsoleServer.stop();
  }

  @Test
  public void serverWithoutKeyRunsInDevelopmentMode() throws Exception
  {
    assertEquals( ORBInfo.getServerEdition(), ConsoleServer.call( SERVICE, "getProductEdition" ) );
    assertEquals( ORBInfo.getVersionString(), ConsoleServer.call( SERVICE, "getProductVersion" ) );
    assertEquals( "Development Mode (5 IP addresses limitation)", ConsoleServer.call( SERVICE, "getPackagingEdition" ) );
  }
}
