/*
 * Admits a caller only when the current request's remote host matches one configured host name.
 */
package welmeto.security;

import welmeto.util.ThreadContext;

/**
 * Passes when the caller's host name is the given one (compared ignoring case).
 */
public class HostNameRestriction implements IRestriction
{
  public String hostName;

  public HostNameRestriction( String hostName )
  {
    this.hostName = hostName;
  }

  public boolean pass()
  {
    // Reads the current thread's request; getRemoteHost may give the IP address when the container
    // does not resolve host names.
    return hostName.equalsIgnoreCase( ThreadContext.getHttpRequest().getRemoteHost() );
  }

  public String getDetails( boolean grant )
  {
    return "Access to the resource has been " + ( grant ? "granted only to" : "rejected for" ) + " the host " + hostName +
           ", the remote host is " + ThreadContext.getHttpRequest().getRemoteHost();
  }

  public String getHostName()
  {
    return hostName;
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof HostNameRestriction && ( (HostNameRestriction) obj ).hostName.equals( hostName );
  }

  @Override
  public int hashCode()
  {
    return hostName.hashCode();
  }
}
