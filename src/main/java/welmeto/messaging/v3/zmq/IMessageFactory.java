/*
 * Converts headers and a body to a ZeroMQ message and back, using a given serializer.
 */
package welmeto.messaging.v3.zmq;

import java.util.Hashtable;

import org.zeromq.ZMsg;

import welmeto.util.io.ISerializer;

public interface IMessageFactory
{
  ZMsg createMessage(ISerializer serializer, Hashtable headers, Object messageBody) throws Exception;
  
  Object parseMessage(ISerializer serializer, ZMsg message) throws Exception;
}
