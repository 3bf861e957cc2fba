package welmeto.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import welmeto.message.Body;
import welmeto.reader.AMF0Reader;
import welmeto.reader.ArrayType;
import welmeto.types.IAdaptingType;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.GUID;
import welmeto.v3types.V3Message;
import welmeto.writer.AMF0Formatter;
import welmeto.writer.AMF3Formatter;
import welmeto.writer.MessageWriter;

/**
 * Calls services of a WelmeTo server: an AMF0 request with the body "class.method" is posted to
 * the gateway URL, and the reply reaches the responder before invoke returns. A transport failure
 * is thrown, and reaches no responder.
 */
public class WelmetoClient
{
  private final String gatewayUrl;
  private final IoEngine ioEngine = new IoEngine();

  public WelmetoClient( String gatewayUrl )
  {
    this.gatewayUrl = gatewayUrl;
  }

  public WelmetoClient( String gatewayUrl, int timeout )
  {
    this( gatewayUrl );
    ioEngine.setTimeout( timeout );
  }

  public IoEngine getIoEngine()
  {
    return ioEngine;
  }

  public void invoke( String className, String methodName, Object[] args, IResponder responder ) throws Exception
  {
    invoke( className, methodName, args, null, null, responder );
  }

  /**
   * Calls className.methodName with the arguments (none for null); the request headers and the
   * message headers go as the envelope's headers. The responder may be null.
   */
  public void invoke( String className, String methodName, Object[] args, Map<String, String> requestHeaders, Hashtable messageHeaders,
                      IResponder responder ) throws Exception
  {
    // Insertion order is kept. Message headers are added after request headers, so a message
    // header replaces a request header with the same key.
    Map<Object, Object> headers = new LinkedHashMap<Object, Object>();

    if( requestHeaders != null )
      headers.putAll( requestHeaders );

    if( messageHeaders != null )
      headers.putAll( messageHeaders );

    AMF0Formatter formatter = new AMF0Formatter();
    // The header count is written first, so it must be the size after merging.
    formatter.beginWriteMessage( headers.size() );

    for( Map.Entry<Object, Object> header : headers.entrySet() )
    {
      formatter.beginWriteHeader( header.getKey().toString(), false );
      MessageWriter.writeValue( header.getValue(), formatter );
      formatter.endWriteBody();
    }

    formatter.beginWriteBodies( 1 );
    // The target joins class and method, e.g. "OrderService.getOrders". "/1" is the response URI
    // that the reply's URI is built on.
    formatter.beginWriteBody( className + "." + methodName, "/1" );
    // Arguments always go as one array, which is empty when args is null.
    MessageWriter.writeValue( args == null ? new Object[ 0 ] : args, formatter );
    formatter.endWriteBody();

    send( formatter, responder );
  }

  /**
   * Publishes a message to a messaging destination: an AsyncMessage with the headers and, when
   * given, the subtopic (DSSubtopic) goes to the server in an AMF3 envelope.
   */
  public void publish( Object message, Hashtable headers, String subtopic, IResponder responder, String destination ) throws IOException
  {
    // The message body is a one-element array holding the published object.
    AsyncMessage asyncMessage = new AsyncMessage( new Object[]{ message } );
    asyncMessage.destination = destination;
    asyncMessage.messageId = new GUID().toString();
    // The caller's table is copied, so adding DSSubtopic leaves it unchanged.
    asyncMessage.headers = headers == null ? new Hashtable() : new Hashtable( headers );

    if( subtopic != null )
      asyncMessage.headers.put( "DSSubtopic", subtopic );

    sendMessage( asyncMessage, responder );
  }

  /**
   * Sends a V3 message as the body of an AMF3 envelope, addressed to the target "null" as Flex
   * clients do; the acknowledge message reaches the responder, an error message as a fault.
   */
  public void sendMessage( V3Message message, IResponder responder ) throws IOException
  {
    try
    {
      AMF3Formatter formatter = new AMF3Formatter();
      formatter.beginWriteMessage( 0 );
      formatter.beginWriteBodies( 1 );
      formatter.beginWriteBody( "null", "/1" );
      MessageWriter.writeValue( new Object[]{ message }, formatter );
      formatter.endWriteBody();
      send( formatter, responder );
    }
    catch( IOException e )
    {
      // IOExceptions pass unchanged. Any other exception is wrapped so this method declares only
      // IOException.
      throw e;
    }
    catch( Exception e )
    {
      throw new IOException( "unable to send message to " + gatewayUrl + ": " + e.getMessage(), e );
    }
  }

  private void send( AMF0Formatter formatter, IResponder responder ) throws Exception
  {
    // A transport failure throws here, before any responder is called.
    byte[] reply = ioEngine.send( gatewayUrl, formatter.getBytes() );
    // Only the first body is read, matching the single body that was sent.
    Body body = new AMF0Reader().readMessage( new ByteArrayInputStream( reply ) ).getBodies()[ 0 ];
    Object data = body.getRequestData();
    // An array reply is wrapped to make it adaptable. Any other reply must already be an
    // IAdaptingType, or this throws ClassCastException.
    IAdaptingType value = data instanceof Object[] ? new ArrayType( (Object[]) data ) : (IAdaptingType) data;

    // The reply is parsed even without a responder, so a malformed reply still throws.
    if( responder == null )
      return;

    if( body.getRequestURI().endsWith( "/onStatus" ) )
    {
      Map fault = (Map) value.adapt( Map.class );

      // Two fault shapes are accepted: faultString/faultDetail, or else description/details. With
      // neither, the Fault holds nulls.
      if( fault.containsKey( "faultString" ) )
        responder.errorHandler( new Fault( (String) fault.get( "faultString" ), (String) fault.get( "faultDetail" ) ) );
      else
        responder.errorHandler( new Fault( (String) fault.get( "description" ), (String) fault.get( "details" ) ) );
    }
    else
      responder.responseHandler( new Object[]{ value.defaultAdapt() } );
  }
}
