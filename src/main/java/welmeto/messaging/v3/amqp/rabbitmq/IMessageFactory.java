package welmeto.messaging.v3.amqp.rabbitmq;

import java.util.Hashtable;

import com.rabbitmq.client.AMQP;

import welmeto.util.io.ISerializer;

/**
 * Converts between application messages and AMQP messages (properties and body); both directions
 * must agree on where headers and body go.
 */
public interface IMessageFactory
{
  /**
   * parseMessage must read the headers back from wherever this puts them.
   */
  AMQP.BasicProperties createProperties( AMQP.BasicProperties basicProperties, Hashtable headers ) throws Exception;

  byte[] createBody( ISerializer serializer, Object messageBody ) throws Exception;

  Object parseMessage( ISerializer serializer, AMQP.BasicProperties properties, byte[] body ) throws Exception;
}
