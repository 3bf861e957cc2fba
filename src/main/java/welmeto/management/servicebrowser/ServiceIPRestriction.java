/*
 * Console-side form of a single-address restriction. It is built from the security object or from
 * the console's value map, and convert rebuilds a SingleIPRestriction.
 */
package welmeto.management.servicebrowser;

import java.util.HashMap;

import welmeto.security.IRestriction;
import welmeto.security.SingleIPRestriction;

public class ServiceIPRestriction extends ServiceRestriction
{
  public String IPAddress;

  public ServiceIPRestriction()
  {
  }

  public ServiceIPRestriction( SingleIPRestriction restriction )
  {
    this.IPAddress = restriction.getIPAddress();
  }

  public ServiceIPRestriction( HashMap values )
  {
    // A missing "IPAddress" key makes toString throw NullPointerException.
    this.IPAddress = values.get( "IPAddress" ).toString();
  }

  public IRestriction convert()
  {
    return new SingleIPRestriction( IPAddress );
  }
}
