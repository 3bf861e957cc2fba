/*
 * Restriction that passes only when the current HTTP request, read from ThreadContext, comes from
 * one fixed IP address. The comparison is an exact string match, so the same address written in
 * two forms does not match.
 */
package welmeto.security;

import welmeto.util.ThreadContext;

/**
 * Passes when the caller's IP address is the given one.
 */
public class SingleIPRestriction implements IRestriction
{
  public String ipAddress;

  public SingleIPRestriction( String ipAddress )
  {
    this.ipAddress = ipAddress;
  }

  public boolean pass()
  {
    return ipAddress.equals( ThreadContext.getHttpRequest().getRemoteAddr() );
  }

  public String getDetails( boolean grant )
  {
    return "Access to the resource has been " + ( grant ? "granted only to" : "rejected for" ) + " the IP address " + ipAddress +
           ", the remote address is " + ThreadContext.getHttpRequest().getRemoteAddr();
  }

  public String getIPAddress()
  {
    return ipAddress;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Equality and hashCode both rest on the address alone, so two restrictions for one address
    // count as one in a set.
    return obj instanceof SingleIPRestriction && ( (SingleIPRestriction) obj ).ipAddress.equals( ipAddress );
  }

  @Override
  public int hashCode()
  {
    return ipAddress.hashCode();
  }
}
