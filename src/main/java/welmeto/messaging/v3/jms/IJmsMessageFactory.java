/*
 * Converts between a header table plus body and a JMS Message, in both directions, within a given
 * session.
 */
package welmeto.messaging.v3.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface IJmsMessageFactory
{
   public Message createMessage( Session session, Hashtable headers, Object body ) throws JMSException;
   public Object parseMessage( Message message ) throws JMSException;
}
