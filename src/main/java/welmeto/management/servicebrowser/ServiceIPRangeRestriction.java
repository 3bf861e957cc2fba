/*
 * Console-side form of a subnet restriction with an address and a mask. It is built from the
 * security object or from the console's value map, and convert rebuilds an IPRangeRestriction from
 * both strings.
 */
package welmeto.management.servicebrowser;

import java.util.HashMap;

import welmeto.security.IPRangeRestriction;
import welmeto.security.IRestriction;

public class ServiceIPRangeRestriction extends ServiceRestriction
{
  public String SubnetAddress;
  public String SubnetMask;

  public ServiceIPRangeRestriction()
  {
  }

  public ServiceIPRangeRestriction( IPRangeRestriction restriction )
  {
    this.SubnetAddress = restriction.getSubnetAddress();
    this.SubnetMask = restriction.getSubnetMask();
  }

  public ServiceIPRangeRestriction( HashMap values )
  {
    // Each key must be present; a missing one makes toString throw NullPointerException.
    this.SubnetAddress = values.get( "SubnetAddress" ).toString();
    this.SubnetMask = values.get( "SubnetMask" ).toString();
  }

  public IRestriction convert()
  {
    return new IPRangeRestriction( SubnetAddress, SubnetMask );
  }
}
