package welmeto.v3types;

import java.io.Serializable;
import java.util.Hashtable;

import welmeto.message.Message;
import welmeto.types.IAdaptingType;
import welmeto.writer.IUseDirectFieldAccess;

/**
 * A Flex message as clients send and receive it. The body is held in a BodyHolder whose body is an
 * Object[] with the payload at 0 (for a remoting call, the argument array).
 */
public abstract class V3Message implements Serializable, IUseDirectFieldAccess
{
  private static final long serialVersionUID = 1L;

  public String messageId;
  public String clientId;
  public String destination;
  public String correlationId;
  public long timestamp;
  public long timeToLive;
  public Hashtable headers;
  /**
   * Public fields, set directly when messages and replies are built.
   */
  public BodyHolder body;

  /**
   * The body as read from the wire: the value, unconverted, becomes the payload.
   */
  public void setBody( IAdaptingType body )
  {
    // The body is wrapped as part 0, so a message read from the wire has the same body shape as
    // one built on the server.
    this.body = new BodyHolder( new Object[] { body } );
  }

  /**
   * Runs the message; request is the envelope it came in, or null for a message made on the server.
   * Returns the reply for the client.
   */
  public abstract V3Message execute( Message request );

  public boolean isError()
  {
    return false;
  }
}
