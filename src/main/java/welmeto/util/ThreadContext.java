package welmeto.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import welmeto.security.Credentials;

/**
 * What the request being served on this thread carries: the HTTP objects, the caller's
 * credentials, and properties that parts of the request path hand to each other.
 */
public class ThreadContext
{
  public static final ThreadLocal<HttpSession> httpSession = new ThreadLocal<HttpSession>();
  public static final ThreadLocal<HttpServletRequest> httpRequest = new ThreadLocal<HttpServletRequest>();
  public static final ThreadLocal<HttpServletResponse> httpResponse = new ThreadLocal<HttpServletResponse>();
  public static final ThreadLocal<Object> context = new ThreadLocal<Object>();
  public static final ThreadLocal<Hashtable> properties = new ThreadLocal<Hashtable>();
  public static final ThreadLocal<Map> runtimeConfig = new ThreadLocal<Map>();
  private static final ThreadLocal<Credentials> callerCredentials = new ThreadLocal<Credentials>();

  public static HttpSession getHttpSession()
  {
    return httpSession.get();
  }

  public static HttpServletRequest getHttpRequest()
  {
    return httpRequest.get();
  }

  public static Hashtable getProperties()
  {
    Hashtable table = properties.get();

    if( table == null )
    {
      table = new Hashtable();
      properties.set( table );
    }

    return table;
  }

  public static Map getRuntimeConfig()
  {
    Map config = runtimeConfig.get();

    if( config == null )
    {
      config = new HashMap();
      runtimeConfig.set( config );
    }

    return config;
  }

  public static Credentials getCallerCredentials()
  {
    return callerCredentials.get();
  }

  public static void setCallerCredentials( Credentials credentials )
  {
    callerCredentials.set( credentials );
  }
}
