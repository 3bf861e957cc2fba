package welmeto.activation;

import javax.servlet.http.HttpSession;

import welmeto.util.ObjectFactories;
import welmeto.util.ThreadContext;

/**
 * One service instance per HTTP session, kept in the session under the class name (where the
 * Java object handler looks for it). Without a session every call gets a new instance.
 */
public class SessionActivator implements IActivator
{
  public Object activate( Class clazz ) throws Exception
  {
    HttpSession session = ThreadContext.getHttpSession();

    // Nothing is stored without a session, so service state is lost between calls.
    if( session == null )
      return ObjectFactories.createServiceObject( clazz.getName() );

    // Locking the session keeps two concurrent requests of one session from each creating an
    // instance.
    synchronized( session )
    {
      // Any attribute stored under the class name is returned as the service instance.
      Object instance = session.getAttribute( clazz.getName() );

      if( instance == null )
      {
        instance = ObjectFactories.createServiceObject( clazz.getName() );
        session.setAttribute( clazz.getName(), instance );
      }

      return instance;
    }
  }
}
