package welmeto.messaging.v3.amqp.rabbitmq;

import java.util.Hashtable;
import java.util.Map;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.LongString;

import welmeto.messaging.v3.PendingMessage;
import welmeto.util.io.ISerializer;

/**
 * Headers travel as the AMQP headers table (so a headers exchange can route on them), the body as
 * the serializer's bytes, marked with its content type.
 */
public class DefaultMessageFactory implements IMessageFactory
{
  @SuppressWarnings( "unchecked" )
  public AMQP.BasicProperties createProperties( AMQP.BasicProperties basicProperties, Hashtable headers )
  {
    // The builder copies every field of the given properties, content type included, and replaces
    // only the headers.
    return basicProperties.builder().headers( headers ).build();
  }

  public byte[] createBody( ISerializer serializer, Object messageBody ) throws Exception
  {
    return serializer.toBytes( messageBody );
  }

  /**
   * A body of another content type than the serializer's stays raw bytes; header texts come back as
   * strings.
   */
  public Object parseMessage( ISerializer serializer, AMQP.BasicProperties properties, byte[] body ) throws Exception
  {
    Hashtable<String, Object> headers = new Hashtable<String, Object>();

    // A message without headers gets an empty table, never null.
    if( properties.getHeaders() != null )
      for( Map.Entry<String, Object> header : properties.getHeaders().entrySet() )
        headers.put( header.getKey(), header.getValue() instanceof LongString ? header.getValue().toString() : header.getValue() );

    // A message with no content type never equals the serializer's, so its body stays raw bytes.
    Object messageBody = serializer.getContentType().equals( properties.getContentType() ) ? serializer.fromBytes( body ) : body;
    return new PendingMessage( headers, messageBody );
  }
}
