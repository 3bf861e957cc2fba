/*
 * Configures the activators from an in-memory welmeto-config document that names the request and
 * session modes. It then runs them against a fake HttpSession bound to the current thread through
 * ThreadContext. The fake session is a dynamic proxy backed by a plain map, so the test can look
 * directly at what the session activator stored. The After method unbinds the session so that
 * later tests on the same thread do not see it.
 */
package welmeto.activation;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;

import welmeto.config.ActivatorsConfig;
import welmeto.util.ThreadContext;

/**
 * The activators the configuration names give each activation mode its instances; a session's
 * instance is kept in the session under the class name, where the Java object handler finds it.
 */
public class ActivatorsTest
{
  public static class Counter
  {
  }

  @After
  public void clear()
  {
    ThreadContext.httpSession.remove();
  }

  @Test
  public void configuredModesKeepTheirInstances() throws Exception
  {
    new Activators();
    new ActivatorsConfig().configure( DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( (
      "<welmeto-config><serviceActivators>" +
      "<activator><activationModeName>request</activationModeName><className>welmeto.activation.RequestActivator</className></activator>" +
      "<activator><activationModeName>session</activationModeName><className>welmeto.activation.SessionActivator</className></activator>" +
      "</serviceActivators></welmeto-config>" ).getBytes( "UTF-8" ) ) ).getDocumentElement() );

    final Map<String, Object> attributes = new HashMap<String, Object>();
    // The proxy serves getAttribute and setAttribute from the map and returns null for every other
    // HttpSession method.
    ThreadContext.httpSession.set( (HttpSession) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{ HttpSession.class }, ( proxy, method, args ) ->
      method.getName().equals( "getAttribute" ) ? attributes.get( args[ 0 ] ) : method.getName().equals( "setAttribute" ) ? attributes.put( (String) args[ 0 ], args[ 1 ] ) : null ) );

    Object first = Activators.get( "session" ).activate( Counter.class );
    assertSame( first, Activators.get( "session" ).activate( Counter.class ) );
    // The session activator stores its instance under the class name, so the map holds the same
    // object.
    assertSame( first, attributes.get( Counter.class.getName() ) );
    // The default activator creates a new instance each time, so two activations differ.
    assertNotSame( Activators.getDefaultActivator().activate( Counter.class ), Activators.getDefaultActivator().activate( Counter.class ) );
  }
}
