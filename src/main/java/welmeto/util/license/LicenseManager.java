package welmeto.util.license;

import welmeto.management.LicenseInfo;

/**
 * The licence the server runs under. No licence key is installed, so the server runs in the
 * development mode: licence type 0, limited to 5 IP addresses, not OEM.
 */
public class LicenseManager
{
  private static final LicenseManager instance = new LicenseManager();

  /**
   * The product code is the same for every caller; there is one licence per server.
   */
  public static LicenseManager getInstance( int product )
  {
    return instance;
  }

  public LicenseInfo getLicenseInfo()
  {
    LicenseInfo licenseInfo = new LicenseInfo();
    licenseInfo.licenseType = 0;
    licenseInfo.connectionLimit = 5;
    licenseInfo.isOEM = false;
    return licenseInfo;
  }
}
