/*
 * Translates between security-layer restrictions and their service-browser forms. One factory
 * wraps an existing IRestriction by its concrete class, another builds a subclass from a
 * ServiceRestrictionType and a map of field values, and each subclass's convert() turns it back
 * into an IRestriction.
 */
package welmeto.management.servicebrowser;

import java.util.HashMap;

import welmeto.security.HostNameRestriction;
import welmeto.security.IPRangeRestriction;
import welmeto.security.IRestriction;
import welmeto.security.RoleNameRestriction;
import welmeto.security.SingleIPRestriction;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.writer.IUseDirectFieldAccess;

public abstract class ServiceRestriction implements IUseDirectFieldAccess
{
  public ServiceConstraint Constraint;

  abstract public IRestriction convert();

  /**
   * Tests run in the order shown and the first match wins; a null argument fails every instanceof
   * test, so it ends in UnknownRestrictionException like any other unlisted class.
   */
  public static ServiceRestriction createInstance( IRestriction restriction )
          throws Throwable
  {
    // create ServiceRoleRestriction
    if (restriction instanceof RoleNameRestriction)
      return new ServiceRoleRestriction((RoleNameRestriction) restriction);

    // create ServiceHostRestriction
    if (restriction instanceof HostNameRestriction)
      return new ServiceHostRestriction((HostNameRestriction) restriction);

    // create ServiceIPRangeRestriction
    if (restriction instanceof IPRangeRestriction)
      return new ServiceIPRangeRestriction((IPRangeRestriction) restriction);
    if (restriction instanceof SingleIPRestriction)
      return new ServiceIPRestriction((SingleIPRestriction) restriction);
    else
      throw new UnknownRestrictionException();
  }

  /**
   * Type ids select the subclass: 0 role, 1 host, 2 IP range, 3 IP.
   */
  public static ServiceRestriction createInstance( ServiceRestrictionType type, HashMap values )
  {
    // create ServiceRoleRestriction
    if (type.isRole())
      return new ServiceRoleRestriction(values);

    // create ServiceHostRestriction
    if (type.isHost())
      return new ServiceHostRestriction(values);

    // create ServiceIPRangeRestriction
    if (type.isIPRange())
      return new ServiceIPRangeRestriction(values);
    if (type.isIP())
      return new ServiceIPRestriction(values);

    // Any other id, such as 7, is logged at EXCEPTION level and null is returned, so callers must
    // check the result.
    try
    {
      throw new Exception("Invalid restriction type");
    }
    catch (Exception e)
    {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log(ILoggingConstants.EXCEPTION, e.getMessage());

      return null;
    }
  }
}
