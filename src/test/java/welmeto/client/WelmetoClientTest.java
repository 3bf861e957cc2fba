/*
 * Runs WelmetoClient against a minimal JDK HTTP server that decodes each AMF0 request and answers
 * either with an echo of the first argument or with a ServiceException fault. Each call overwrites
 * the Responder's result and fault fields, so the test reads or clears them between steps. It
 * checks a result that needs a custom header and a NodeInfo argument, then a fault. Last, it
 * checks that a stopped server surfaces as an IOException from invoke, with neither handler
 * called.
 */
package welmeto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import welmeto.cluster.NodeInfo;
import welmeto.cluster.NodeStatus;
import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.reader.AMF0Reader;
import welmeto.types.IAdaptingType;
import welmeto.writer.MessageWriter;

public class WelmetoClientTest
{
  private Object result;
  private Fault fault;

  private final Responder responder = new Responder()
  {
    @Override
    public void responseHandler( Object adaptedObject )
    {
      result = adaptedObject;
    }

    @Override
    public void errorHandler( Fault error )
    {
      fault = error;
    }
  };

  /**
   * Answers Svc.echo, when the call carries the replication-message header, with its argument;
   * anything else with a fault.
   */
  private static HttpServer startServer() throws IOException
  {
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/welmeto.wo", new HttpHandler()
    {
      public void handle( HttpExchange exchange ) throws IOException
      {
        try
        {
          Message message = new AMF0Reader().readMessage( exchange.getRequestBody() );
          // Echo needs both the exact Svc.echo target and the replication-message header; echo
          // without the header gets the fault like any other call.
          boolean echo = message.getRequestURI().equals( "Svc.echo" ) && message.getHeader( "replication-message" ) != null;
          Object[] args = (Object[]) message.getRequestBodyData();
          // The first argument arrives as an adapting type and is turned back into its default
          // Java value before it is written as the result.
          message.setResponseBodyData( echo ? ( (IAdaptingType) args[ 0 ] ).defaultAdapt() : new ServiceException( "no such method" ) );
          // The response URI decides the path: /onResult reaches responseHandler and /onStatus
          // reaches errorHandler.
          message.setResponseURI( echo ? "/onResult" : "/onStatus" );
          MessageWriter.writeObject( message, message.getFormatter() );
          byte[] reply = message.getFormatter().getBytes();
          exchange.sendResponseHeaders( 200, reply.length );
          exchange.getResponseBody().write( reply );
          // The HTTP handler runs on the server's own thread, so any decoding failure is rethrown
          // as an IOException there.
          exchange.close();
        }
        catch( Exception e )
        {
          throw new IOException( e );
        }
      }
    } );
    server.start();
    return server;
  }

  @Test
  public void callsOverHttpAndGetsResultOrFault() throws Exception
  {
    HttpServer server = startServer();
    WelmetoClient client = new WelmetoClient( "http://127.0.0.1:" + server.getAddress().getPort() + "/welmeto.wo", 2000 );
    NodeInfo node = new NodeInfo( "10.0.0.2", NodeStatus.STARTING, "welmeto", new HashSet<String>() );

    client.invoke( "Svc", "echo", new Object[]{ node }, Collections.singletonMap( "replication-message", "true" ), null, responder );
    // The echoed NodeInfo comes back inside a one-element array and keeps its status.
    assertEquals( NodeStatus.STARTING, ( (NodeInfo) ( (Object[]) result )[ 0 ] ).getNodeStatus() );

    client.invoke( "Svc", "other", null, responder );
    assertEquals( "no such method", fault.getMessage() );

    // Stopping with delay 0 closes the port at once; both fields are cleared so the asserts show
    // that no handler ran.
    server.stop( 0 );
    fault = null;
    result = null;

    try
    {
      client.invoke( "Svc", "echo", null, responder );
      fail();
    }
    catch( IOException expected )
    {
      assertNull( result );
      assertNull( fault );
    }
  }
}
