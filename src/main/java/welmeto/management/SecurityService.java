/*
 * Thin management facade over SecurityConfigurator for roles and access restrictions, plus a fixed
 * list of the restriction kinds a client can choose from. Apply-restriction, remove-restriction
 * and remove-constraint calls are passed through unchanged.
 */
package welmeto.management;

import java.util.ArrayList;

import welmeto.management.security.SecurityConfigurator;
import welmeto.management.servicebrowser.ServiceRestrictionType;
import welmeto.security.IRestriction;

public class SecurityService
{
  public String[] getRoles()
  {
    return SecurityConfigurator.getRoles();
  }

  /**
   * Builds a new list on each call with four entries in a fixed order, Role, Host, IP Range and
   * Single IP, each pairing a type constant with its display label.
   */
  public ArrayList getRestrictionTypes()
  {
    ArrayList<ServiceRestrictionType> serviceRestrictionTypeList = new ArrayList<ServiceRestrictionType>();
    serviceRestrictionTypeList.add( new ServiceRestrictionType( ServiceRestrictionType.ROLE, "Role" ) );
    serviceRestrictionTypeList.add( new ServiceRestrictionType( ServiceRestrictionType.HOST, "Host" ) );
    serviceRestrictionTypeList.add( new ServiceRestrictionType( ServiceRestrictionType.IPRange, "IP Range" ) );
    serviceRestrictionTypeList.add( new ServiceRestrictionType( ServiceRestrictionType.IP, "Single IP" ) );

    return serviceRestrictionTypeList;
  }

  public void applyRestriction( String resource, String constraintName, boolean grant, IRestriction restriction ) throws Exception
  {
    SecurityConfigurator.applyRestriction( resource, constraintName, grant, restriction );
  }

  public void removeRestriction( String constraintName, IRestriction restriction )
  {
    SecurityConfigurator.removeRestriction( constraintName, restriction );
  }

  public void removeConstraint( String resource, String constraintName )
  {
    SecurityConfigurator.removeConstraint( resource, constraintName );
  }

}
