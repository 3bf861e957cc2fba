package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import welmeto.util.AmazonUtil;
import welmeto.util.license.LicenseManager;

/**
 * Without a licence key the server runs in the development mode.
 */
public class LicenseServiceTest
{
  @Test
  public void serverWithoutKeyRunsInDevelopmentMode()
  {
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );

    assertEquals( "Development Mode (5 IP addresses limitation)", LicenseService.getPackagingEdition() );
    assertFalse( LicenseManager.getInstance( 4 ).getLicenseInfo().isOEM );
  }
}
