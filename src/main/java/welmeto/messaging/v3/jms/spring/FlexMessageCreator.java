/*
 * Adapts the message factory to Spring's MessageCreator. It holds the headers and payload until
 * JmsTemplate supplies a session, then builds the JMS message in that session.
 */
package welmeto.messaging.v3.jms.spring;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

import welmeto.messaging.v3.jms.IJmsMessageFactory;

public class FlexMessageCreator implements MessageCreator
{
  private Hashtable properties;
  private Object message;
  private IJmsMessageFactory messageFactory;

  public FlexMessageCreator( Hashtable properties, Object message, IJmsMessageFactory messageFactory )
  {
    this.properties = properties;
    this.message = message;
    this.messageFactory = messageFactory;
  }

  public Message createMessage( Session session ) throws JMSException
  {
    return messageFactory.createMessage( session, properties, message );
  }
}
