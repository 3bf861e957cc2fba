/*
 * Converts between payloads and three-frame ZeroMQ messages holding the content type, the
 * serialized headers and the serialized body. parseMessage reverses createMessage and returns a
 * PendingMessage.
 */
package welmeto.messaging.v3.zmq;

import java.util.Hashtable;
import java.util.Map;

import org.zeromq.ZFrame;
import org.zeromq.ZMsg;

import welmeto.messaging.v3.PendingMessage;
import welmeto.util.io.ISerializer;

public class DefaultMessageFactory implements IMessageFactory
{
  public ZMsg createMessage(ISerializer serializer, Hashtable headers, Object messageBody) throws Exception
  {
    ZMsg message = new ZMsg();

    ZFrame frame = new ZFrame( serializer.getContentType() );
    message.add( frame );

    frame = new ZFrame( serializer.toBytes(headers) );
    message.add( frame );

    frame = new ZFrame( serializer.toBytes(messageBody) );
    message.add( frame );
    
    return message;
  }

  @SuppressWarnings( "unchecked" )
  public Object parseMessage(ISerializer serializer, ZMsg message) throws Exception
  {
    Hashtable headers = null;
    Object messageBody;

    // A message without exactly three frames is taken as raw: the first frame's bytes become the
    // body and headers stay null.
    if ( message.size() != 3 )
      messageBody = message.pollFirst().getData();
    else
    {
      ZFrame frame = message.pollFirst();
      // A three-frame message whose first frame does not equal the serializer's content type is
      // also treated as raw, and its other two frames are dropped.
      if ( frame.streq( serializer.getContentType() ) )
      {
        frame = message.pollFirst();
        Map headersMap = (Map) serializer.fromBytes( frame.getData() );
        if ( headersMap != null )
          headers = new Hashtable( headersMap );

        frame = message.pollFirst();
        messageBody = serializer.fromBytes( frame.getData() );
      }
      else
        messageBody = frame.getData();
    }

    return new PendingMessage(headers, messageBody);
  }
}
