/*
 * Holds a license's key, limits, OEM flag, type and activation and expiry dates in public fields,
 * marked with IUseDirectFieldAccess.
 */
package welmeto.management;

import java.util.Date;

import welmeto.writer.IUseDirectFieldAccess;

public class LicenseInfo implements IUseDirectFieldAccess
{
  public String licenseKey;
  public int connectionLimit;
  public int cpuLimit;
  public int cpuRestriction;
  public boolean isOEM;
  public int licenseType;
  public Date expirationDate;
  public Date activationDate;
}
