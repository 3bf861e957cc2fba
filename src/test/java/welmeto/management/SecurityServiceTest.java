package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

  @BeforeClass
  public static void start() throws Exception
  {
    ConsoleServer.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ConsoleServer.stop();
  }

  /**
   * A restriction as the console sends it: its kind in _orbclassname, its values by name.
   */
  private static HashMap<String, Object> restriction( String kind, String name, String value )
  {
    HashMap<String, Object> restriction = new HashMap<String, Object>();
    restriction.put( "_orbclassname", kind );
    restriction.put( name, value );
    return restriction;
  }

  private static Service bean() throws Exception
  {
    return (Service) ( (Object[]) ConsoleServer.call( ManagementService.class.getName(), "getServiceChildren", "Enterprise Java Beans", "" ) )[ 0 ];
  }

  private static String repeat() throws Exception
  {
    try
    {
      return (String) ConsoleServer.call( TestService.class.getName(), "repeat", "ab", 2 );
    }
    catch( Exception e )
    {
      return e.getMessage();
    }
  }

  private static String saved() throws Exception
  {
    return new String( Files.readAllBytes( new File( ConsoleServer.webapp, "WEB-INF/classes/welmeto-config.xml" ).toPath() ), StandardCharsets.UTF_8 );
  }

  @Test
  public void constraintsAreSavedEnforcedAndShownInTheServiceTree() throws Exception
  {
    assertEquals( Arrays.asList( "administrator" ), Arrays.asList( (Object[]) ConsoleServer.call( SERVICE, "getRoles" ) ) );
    Object[] types = (Object[]) ConsoleServer.call( SERVICE, "getRestrictionTypes" );
    assertEquals( "Single IP", ( (ServiceRestrictionType) types[ 3 ] ).Name );

    ConsoleServer.call( SERVICE, "applyRestriction", "BillingHome", "admins", true, restriction( "RoleNameRestriction", "roleName", "administrator" ) );
    Service bean = bean();
    assertTrue( bean.IsSecure );
    ServiceConstraint admins = bean.Constraints.get( 0 );
    assertTrue( admins.Grant );
    assertEquals( "administrator", ( (ServiceRoleRestriction) admins.Restrictions.get( 0 ) ).RoleName );
    assertTrue( saved().contains( "<resource>BillingHome</resource>" ) );

    ConsoleServer.call( SERVICE, "applyRestriction", TestService.class.getName(), "localOnly", false, restriction( "SingleIPRestriction", "ipAddress", "127.0.0.1" ) );
    assertFalse( "abab".equals( repeat() ) );
    ConsoleServer.call( SERVICE, "removeRestriction", "localOnly", restriction( "SingleIPRestriction", "ipAddress", "127.0.0.1" ) );
    ConsoleServer.call( SERVICE, "removeConstraint", TestService.class.getName(), "localOnly" );
    assertEquals( "abab", repeat() );

    ConsoleServer.call( SERVICE, "removeConstraint", "BillingHome", "admins" );
    assertFalse( bean().IsSecure );
    assertFalse( saved().contains( "<resource>BillingHome" ) );
  }
}
