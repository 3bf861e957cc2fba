/*
 * Exercises the console's security service through one ConsoleServer. Restrictions are sent as
 * maps that name their kind. A constraint that grants the administrator role on BillingHome shows
 * up in the service tree read through ManagementService and in the saved welmeto-config.xml. A
 * denying constraint on the test's own address blocks TestService.repeat until the constraint is
 * removed. Removing the last constraint on BillingHome clears both the tree flag and the saved
 * resource.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.TestService;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceConstraint;
import welmeto.management.servicebrowser.ServiceRestrictionType;
import welmeto.management.servicebrowser.ServiceRoleRestriction;

/**
 * The console's security editor, called over remoting: constraints set on services are saved,
 * enforced and shown in the service tree.
 */
public class SecurityServiceTest
{
  private static final String SERVICE = SecurityService.class.getName();

  @ClassRule
  public static ConsoleServer console = new ConsoleServer();

  /**
   * A restriction as the console sends it: its kind in _orbclassname, its values by name.
   */
  private static HashMap<String, Object> restriction( String kind, String name, String value )
  {
    // Holds one value by name, which is enough for the role and single-IP restrictions used here.
    HashMap<String, Object> restriction = new HashMap<String, Object>();
    restriction.put( "_orbclassname", kind );
    restriction.put( name, value );
    return restriction;
  }

  private static Service bean() throws Exception
  {
    // The first child of the "Enterprise Java Beans" node, read again on each call so it shows the
    // current constraints.
    return (Service) ( (Object[]) console.result( ManagementService.class.getName(), "getServiceChildren", "Enterprise Java Beans", "" ) )[ 0 ];
  }

  private static Object repeat() throws Exception
  {
    // Repeats "ab" twice, giving "abab" when the call is allowed; the answer's result is read
    // directly, so a refused call yields something other than "abab" for the assertions to check.
    return console.call( TestService.class.getName(), "repeat", "ab", 2 ).result;
  }

  private static String saved() throws Exception
  {
    return console.read( "WEB-INF/classes/welmeto-config.xml" );
  }

  @Test
  public void constraintsAreSavedEnforcedAndShownInTheServiceTree() throws Exception
  {
    // The only role is the one in the acl.xml that ConsoleServer writes.
    assertEquals( Arrays.asList( "administrator" ), Arrays.asList( (Object[]) console.result( SERVICE, "getRoles" ) ) );
    Object[] types = (Object[]) console.result( SERVICE, "getRestrictionTypes" );
    // Single IP sits at index 3 of the restriction types.
    assertEquals( "Single IP", ( (ServiceRestrictionType) types[ 3 ] ).Name );

    // true makes the constraint grant access to the role it names.
    console.result( SERVICE, "applyRestriction", "BillingHome", "admins", true, restriction( "RoleNameRestriction", "roleName", "administrator" ) );
    Service bean = bean();
    assertTrue( bean.IsSecure );
    ServiceConstraint admins = bean.Constraints.get( 0 );
    assertTrue( admins.Grant );
    assertEquals( "administrator", ( (ServiceRoleRestriction) admins.Restrictions.get( 0 ) ).RoleName );
    assertTrue( saved().contains( "<resource>BillingHome</resource>" ) );

    console.result( SERVICE, "applyRestriction", TestService.class.getName(), "localOnly", false, restriction( "SingleIPRestriction", "ipAddress", "127.0.0.1" ) );
    assertFalse( "abab".equals( repeat() ) );
    // The restriction and then the constraint are removed; once both are gone, repeat answers
    // "abab" again.
    console.result( SERVICE, "removeRestriction", "localOnly", restriction( "SingleIPRestriction", "ipAddress", "127.0.0.1" ) );
    console.result( SERVICE, "removeConstraint", TestService.class.getName(), "localOnly" );
    assertEquals( "abab", repeat() );

    console.result( SERVICE, "removeConstraint", "BillingHome", "admins" );
    // With its only constraint removed, the bean is no longer marked secure and its resource
    // disappears from the saved file.
    assertFalse( bean().IsSecure );
    assertFalse( saved().contains( "<resource>BillingHome" ) );
  }
}
