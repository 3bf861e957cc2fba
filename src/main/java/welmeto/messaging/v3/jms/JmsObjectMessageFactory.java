/*
 * Default JMS message conversion. Outgoing bodies are wrapped in an ObjectMessage, with every
 * table entry copied in as a message property. Incoming ObjectMessage, TextMessage and MapMessage
 * instances become a PendingMessage holding all message properties and the extracted body.
 */
package welmeto.messaging.v3.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import welmeto.messaging.v3.PendingMessage;

public class JmsObjectMessageFactory implements IJmsMessageFactory
{
   public Message createMessage( Session session, Hashtable properties, Object messageBody ) throws JMSException
   {
      ObjectMessage  objectMessage = session.createObjectMessage();
     
      if( properties != null )
      {
         // Each key is cast to String, and each value must be a type JMS accepts for
         // setObjectProperty, or the call throws.
         Enumeration en = properties.keys();
         while( en.hasMoreElements() )
         {
            String key = (String)en.nextElement();
            Object value = properties.get( key );
    
            objectMessage.setObjectProperty( key, value );
         }
      }
      
      // The body is cast to Serializable, so a body that does not implement Serializable fails
      // with ClassCastException.
      objectMessage.setObject( (Serializable)messageBody );
      return objectMessage;
   }
   
   public Object parseMessage( Message message ) throws JMSException
   {
     // Stays null for any other message type, such as BytesMessage, so the caller receives null
     // for those.
     PendingMessage object = null;
    
     Enumeration en = message.getPropertyNames();
     Hashtable properties = new Hashtable();
     while( en.hasMoreElements() ) 
     {
       String propName = (String)en.nextElement();
       Object value  = message.getObjectProperty( propName );
       properties.put( propName, value );
     }
    
     if( message instanceof ObjectMessage )
     {
       ObjectMessage objectMessage = ( ObjectMessage )message;
       object = new PendingMessage( properties, objectMessage.getObject() );
     }
     else
     if( message instanceof TextMessage )
     {
       object =  new PendingMessage( properties, (( TextMessage )message).getText() );
     }
     else 
     if( message instanceof MapMessage )
     {
      // The map entries are copied into a plain Hashtable, so the subscriber receives a map body
      // instead of the JMS MapMessage.
      MapMessage mapMessage = (MapMessage) message;
      en = mapMessage.getMapNames();
      Hashtable hashTable = new Hashtable();

      while( en.hasMoreElements() )
      {
        String mapName = ( String )en.nextElement();
        hashTable.put( mapName, mapMessage.getObject( mapName ) );
      }
   
      object = new PendingMessage( properties, hashTable );
    }
    
    return object;
  }
 }
