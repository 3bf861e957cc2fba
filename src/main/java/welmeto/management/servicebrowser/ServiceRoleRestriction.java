/*
 * Holds a role name, filled from a RoleNameRestriction or a value map.
 */
package welmeto.management.servicebrowser;

import java.util.HashMap;

import welmeto.security.IRestriction;
import welmeto.security.RoleNameRestriction;

public class ServiceRoleRestriction extends ServiceRestriction
{
  public String RoleName;

  public ServiceRoleRestriction()
  {
  }

  public ServiceRoleRestriction( RoleNameRestriction restriction )
  {
    this.RoleName = restriction.roleName;
  }

  public ServiceRoleRestriction( HashMap values )
  {
    // A missing or null "RoleName" entry makes toString() throw NullPointerException.
    this.RoleName = values.get("RoleName").toString();
  }

  public IRestriction convert()
  {
    return new RoleNameRestriction(RoleName);

  }

}
