package welmeto.v3types;

import java.util.Hashtable;

/**
 * The reply to a message that was processed (flex.messaging.messages.AcknowledgeMessage); its
 * payload is the result, if any.
 */
public class AcknowledgeMessage extends AsyncMessage
{
  private static final long serialVersionUID = 1L;

  public AcknowledgeMessage()
  {
  }

  public AcknowledgeMessage( V3Message request, Object result )
  {
    // The result becomes body part 0, which is the payload the body is written as.
    super( new Object[] { result } );
    // The correlationId ties the reply to the request the client sent.
    correlationId = request.messageId;
    clientId = request.clientId;
    destination = request.destination;
    messageId = new GUID().toString().toUpperCase();
    timestamp = System.currentTimeMillis();
    headers = new Hashtable();
  }
}
