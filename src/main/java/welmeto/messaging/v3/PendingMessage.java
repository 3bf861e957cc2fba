package welmeto.messaging.v3;

import java.util.Hashtable;

/**
 * A message that is not a V3 message: one the server publishes, or one read from a broker, with its
 * properties (headers).
 */
public class PendingMessage
{
  private final Hashtable properties;
  private final Object body;

  public PendingMessage( Hashtable properties, Object body )
  {
    // A null table becomes an empty one, so getProperties never returns null.
    this.properties = properties == null ? new Hashtable() : properties;
    this.body = body;
  }

  public Hashtable getProperties()
  {
    return properties;
  }

  public Object getBody()
  {
    return body;
  }
}
