/*
 * Console-side form of a host-name restriction. It is built from the security object or from the
 * console's value map, and convert rebuilds a HostNameRestriction.
 */
package welmeto.management.servicebrowser;

import java.util.HashMap;

import welmeto.security.HostNameRestriction;
import welmeto.security.IRestriction;

public class ServiceHostRestriction extends ServiceRestriction
{
  public String HostName;

  public ServiceHostRestriction()
  {
  }

  public ServiceHostRestriction( HostNameRestriction restriction )
  {
    this.HostName = restriction.getHostName();
  }

  public ServiceHostRestriction( HashMap values )
  {
    // A missing "HostName" key makes get return null, and toString then throws
    // NullPointerException.
    this.HostName = values.get( "HostName" ).toString();
  }

  public IRestriction convert()
  {
    return new HostNameRestriction( HostName );
  }
}
