/*
 * Parses the SECURITY XML, applies it with SecurityConfig, then takes the ORBSecurity from the
 * global ORBServerConfig and adds two users. canCall puts a proxy request and optional credentials
 * into ThreadContext before asking canAccess, and clear removes both after each test so no state
 * leaks into the next.
 */
package welmeto.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

import welmeto.config.ORBServerConfig;
import welmeto.util.AmazonUtil;
import welmeto.util.ThreadContext;

/**
 * Access constraints read from the security section grant and refuse callers by IP address,
 * IP range, host name and role, as ORBSecurity applies them through the default authorization
 * handler.
 */
public class SecurityConfigTest
{
  private static final String SECURITY =
    "<welmeto-config><security>" +
    "<deploymentMode>open</deploymentMode>" +
    "<authorizationHandler>welmeto.security.ConstraintAuthorizationHandler</authorizationHandler>" +
    "<access-constraints>" +
    "<access-constraint action=\"grant\"><name>office</name><IP>10.0.0.5</IP>" +
    "<IPrange><subnet-address>172.16.0.0</subnet-address><subnet-mask>255.240.0.0</subnet-mask></IPrange>" +
    "<hostname>build.example</hostname><role>admin</role></access-constraint>" +
    "<access-constraint action=\"reject\"><name>blocked</name><IP>10.0.0.7</IP></access-constraint>" +
    "</access-constraints>" +
    "<secure-resources>" +
    "<secure-resource><resource>pkg.Svc</resource><constraint-name>office</constraint-name></secure-resource>" +
    "<secure-resource><resource>other.*</resource><constraint-name>blocked</constraint-name></secure-resource>" +
    "</secure-resources></security></welmeto-config>";

  private ORBSecurity security;

  @Before
  public void configure() throws Exception
  {
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
    Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( SECURITY.getBytes( "UTF-8" ) ) ).getDocumentElement();
    new SecurityConfig().configure( root );
    security = ORBServerConfig.getORBConfig().getSecurity();
    security.addUser( "ann", "secret", new String[]{ "admin" } );
    security.addUser( "bob", "secret", new String[]{ "guest" } );
  }

  @After
  public void clear()
  {
    ThreadContext.httpRequest.remove();
    ThreadContext.setCallerCredentials( null );
  }

  @Test
  public void grantConstraintAdmitsCallersOfItsGroupOnly()
  {
    assertTrue( canCall( "10.0.0.5", "x.example", null, "pkg.Svc#echo" ) );
    assertTrue( canCall( "172.20.1.2", "x.example", null, "pkg.Svc#echo" ) );
    assertTrue( canCall( "10.0.0.6", "build.example", null, "pkg.Svc#echo" ) );
    assertTrue( canCall( "10.0.0.6", "x.example", "ann", "pkg.Svc#echo" ) );

    assertFalse( canCall( "10.0.0.6", "x.example", "bob", "pkg.Svc#echo" ) );
    assertFalse( canCall( "172.32.0.1", "x.example", null, "pkg.Svc#echo" ) );
    // The IPv6 loopback matches neither IP nor range, but the host name alone admits it in the
    // next line.
    assertFalse( canCall( "0:0:0:0:0:0:0:1", "x.example", null, "pkg.Svc#echo" ) );
    assertTrue( canCall( "0:0:0:0:0:0:0:1", "build.example", null, "pkg.Svc#echo" ) );
    // pkg.Open has no secure-resource, so open mode lets it through.
    assertTrue( canCall( "10.0.0.6", "x.example", null, "pkg.Open#echo" ) );
  }

  @Test
  public void rejectConstraintRefusesItsGroupInTheWholePackage()
  {
    assertFalse( canCall( "10.0.0.7", "x.example", "ann", "other.sub.Svc#echo" ) );
    assertTrue( canCall( "10.0.0.8", "x.example", null, "other.sub.Svc#echo" ) );
  }

  @Test
  public void closedModeRefusesWhatNoConstraintCovers()
  {
    security.setDeploymentMode( ORBSecurity.CLOSEDSYSTEM_MODE );

    // In closed mode an uncovered resource is refused, while the granted resource still passes.
    assertFalse( canCall( "10.0.0.5", "x.example", null, "pkg.Open#echo" ) );
    assertTrue( canCall( "10.0.0.5", "x.example", null, "pkg.Svc#echo" ) );
  }

  private boolean canCall( final String address, final String host, String user, String resource )
  {
    // Only getRemoteAddr and getRemoteHost answer; every other request method returns null.
    ThreadContext.httpRequest.set( (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{ HttpServletRequest.class },
      ( proxy, method, args ) -> method.getName().equals( "getRemoteAddr" ) ? address : method.getName().equals( "getRemoteHost" ) ? host : null ) );
    // Both users are added with password secret, so a non-null user always has matching
    // credentials.
    ThreadContext.setCallerCredentials( user == null ? null : new Credentials( user, "secret" ) );
    return security.canAccess( resource );
  }
}
