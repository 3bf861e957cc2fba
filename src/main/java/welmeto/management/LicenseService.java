/*
 * Reports the product edition and version, plus a packaging edition derived from the start-up mode
 * or the license type.
 */
package welmeto.management;

import welmeto.ORBInfo;
import welmeto.config.StartUpMode;
import welmeto.exceptions.LicenseException;
import welmeto.util.license.LicenseManager;

public class LicenseService
{
  public static String getProductEdition()
  {
    return ORBInfo.getServerEdition();
  }

  public static String getProductVersion()
  {
    return ORBInfo.getVersionString();
  }

  /**
   * Cloud start-up modes take precedence over the license. Otherwise license types 0, 1 and 2 map
   * to the development, community and enterprise labels, and any other type raises
   * LicenseException.
   */
  public static String getPackagingEdition()
  {
    if (StartUpMode.isGAE(1) ||
         StartUpMode.isAMAZON() ||
         StartUpMode.isHEROKU())
    {
      return "Cloud Edition";
    }
    
    LicenseInfo licenseInfo = LicenseManager.getInstance( 4 ).getLicenseInfo();
    int licenseType = licenseInfo.licenseType;

    if( licenseType == 0 )
    {
      return "Development Mode (5 IP addresses limitation)";
    }

    if( licenseType == 1 )
    {
      return "Community Edition";
    }

    if( licenseType == 2 )
    {
      return "Enterprise Edition";
    }

    throw new LicenseException( "Unknown license type - " + licenseType );
  }
}
