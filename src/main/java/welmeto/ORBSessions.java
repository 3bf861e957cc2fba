/*
 * Tracks live HTTP sessions in a set, adding each one on creation and removing it on destruction,
 * so getSessionCount gives the current number. The constructor stores each new instance
 * statically, so getInstance returns the listener the container created last, or null before any.
 */
package welmeto;

import java.util.HashSet;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class ORBSessions implements HttpSessionListener
{
  private static ORBSessions singleton;

  private HashSet sessions = new HashSet();

  public ORBSessions()
  {
    singleton = this;
  }

  public static ORBSessions getInstance()
  {
    return singleton;
  }

  public void sessionCreated(HttpSessionEvent sessionEvent)
  {
    sessions.add(sessionEvent.getSession());
  }

  public void sessionDestroyed(HttpSessionEvent sessionEvent)
  {
    sessions.remove(sessionEvent.getSession());
  }

  public int getSessionCount()
  {
    return (sessions.size());
  }
}
