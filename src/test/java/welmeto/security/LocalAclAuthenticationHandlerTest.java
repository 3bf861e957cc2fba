/*
 * Starts a TestWebApp whose admins constraint grants the admin role and guards TestService, writes
 * an ACL with ann as admin and bob as guest, then calls repeat with good, wrong and absent
 * credentials and checks the result or the fault message. stop runs in finally so the app is shut
 * down even when an assertion fails.
 */
package welmeto.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import welmeto.TestService;
import welmeto.TestWebApp;

/**
 * The Credentials header is checked against the users of WEB-INF/acl.xml, and a role
 * constraint on a service admits only the users in that role.
 */
public class LocalAclAuthenticationHandlerTest
{
  /**
   * Builds the headers map a client sends: Credentials holding userid and password.
   */
  private static Hashtable<String, Hashtable<String, String>> credentials( String userid, String password )
  {
    Hashtable<String, String> credentials = new Hashtable<String, String>();
    credentials.put( "userid", userid );
    credentials.put( "password", password );
    Hashtable<String, Hashtable<String, String>> headers = new Hashtable<String, Hashtable<String, String>>();
    headers.put( "Credentials", credentials );
    return headers;
  }

  @Test
  public void roleConstraintAdmitsTheUsersOfItsRoleOnly() throws Exception
  {
    String service = TestService.class.getName();
    TestWebApp app = new TestWebApp( "<access-constraints/>", "<access-constraints><access-constraint action=\"grant\"><name>admins</name>" +
                                     "<role>admin</role></access-constraint></access-constraints>",
                                     "<secure-resources/>", "<secure-resources><secure-resource><resource>" + service +
                                     "</resource><constraint-name>admins</constraint-name></secure-resource></secure-resources>" );
    // Written before start() so the users are in place when the app starts.
    app.write( "WEB-INF/acl.xml", "<acl><user><name>ann</name><password>secret</password><role>admin</role></user>" +
                                  "<user><name>bob</name><password>secret</password><role>guest</role></user></acl>" );
    app.start();

    try
    {
      // ann is in admin and the password matches, so repeat returns ab twice.
      assertEquals( "abab", app.call( credentials( "ann", "secret" ), service, "repeat", "ab", 2 ).result );
      TestWebApp.Answer wrong = app.call( credentials( "ann", "wrong" ), service, "repeat", "ab", 2 );
      assertNull( wrong.result );
      assertEquals( "invalid user credentials", wrong.fault.getMessage() );

      String refused = "WelmeTo security has rejected access to method " + service + ".repeat";
      // A user outside the role, and a call with no Credentials header, both get the rejection
      // fault.
      assertTrue( app.call( credentials( "bob", "secret" ), service, "repeat", "ab", 2 ).fault.getMessage().startsWith( refused ) );
      assertTrue( app.call( service, "repeat", "ab", 2 ).fault.getMessage().startsWith( refused ) );
    }
    finally
    {
      app.stop();
    }
  }
}
