package welmeto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.util.AmazonUtil;
import welmeto.v3types.BodyHolder;
import welmeto.v3types.RemotingMessage;
import welmeto.v3types.V3Message;

/**
 * A copy of the web application in a folder of its own, laid out as the war lays it out (the main
 * resources in WEB-INF/classes), run in embedded Jetty as web.xml starts it and called with
 * WelmetoClient. As a class rule it runs for the tests of the class.
 */
public class TestWebApp implements TestRule
{
  public final File folder;
  /**
   * Set only by start; null before it.
   */
  public String root;
  public WebAppContext context;

  /**
   * What a call answered: the result, or the fault.
   */
  public static class Answer implements IResponder
  {
    public Object result;
    public Fault fault;

    public void responseHandler( Object adaptedObject )
    {
      // The reply data is an array whose first element is what the method returned.
      result = ( (Object[]) adaptedObject )[ 0 ];
    }

    public void errorHandler( Fault fault )
    {
      this.fault = fault;
    }

    /**
     * The fault's message; an AssertionError when the call answered a result.
     */
    public String failure()
    {
      if( fault == null )
        throw new AssertionError( "the call did not fail: " + result );

      return fault.getMessage();
    }
  }

  /**
   * The shipped configuration with each text of the pairs given replaced by the text after it.
   */
  public TestWebApp( String... edits )
  {
    // Set before the web application starts, so Amazon metadata lookups go to this machine rather
    // than to the cloud.
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );

    try
    {
      // Each instance has a fresh folder, so edits and deployed classes do not carry over to other
      // instances.
      folder = Files.createTempDirectory( "welmeto" ).toFile();
      IO.copyDir( new File( "src/main/webapp" ), folder );
      IO.copyDir( new File( "src/main/resources" ), new File( folder, "WEB-INF/classes" ) );
      String config = read( "WEB-INF/classes/welmeto-config.xml" );

      // The texts come in pairs; an odd count fails with ArrayIndexOutOfBoundsException on the
      // last one. Edits apply in order, so a later text is looked for in the result of the earlier
      // ones.
      for( int i = 0; i < edits.length; i += 2 )
      {
        // A text that is not in the configuration fails at once instead of leaving the shipped
        // configuration unchanged. replace changes every occurrence.
        if( !config.contains( edits[ i ] ) )
          throw new IllegalArgumentException( edits[ i ] );

        config = config.replace( edits[ i ], edits[ i + 1 ] );
      }

      write( "WEB-INF/classes/welmeto-config.xml", config );
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  public String read( String path ) throws IOException
  {
    return new String( Files.readAllBytes( new File( folder, path ).toPath() ), "UTF-8" );
  }

  public void write( String path, String text ) throws IOException
  {
    File file = new File( folder, path );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
  }

  /**
   * Copies the compiled classes into WEB-INF/classes, as a user deploys them.
   */
  public void deploy( Class... classes )
  {
    for( Class type : classes )
    {
      String path = type.getName().replace( '.', '/' ) + ".class";
      File file = new File( folder, "WEB-INF/classes/" + path );
      file.getParentFile().mkdirs();

      // Files.copy without options throws FileAlreadyExistsException, so deploying the same class
      // twice fails.
      try( InputStream in = type.getClassLoader().getResourceAsStream( path ) )
      {
        Files.copy( in, file.toPath() );
      }
      catch( IOException e )
      {
        throw new UncheckedIOException( e );
      }
    }
  }

  /**
   * Copies the files of the folder over those of the web application.
   */
  public void overlay( String path ) throws IOException
  {
    IO.copyDir( new File( path ), folder );
  }

  /**
   * A port of this machine that no one listens on.
   */
  public static int freePort() throws IOException
  {
    // The port is free once the socket closes, but another process may take it before it is used.
    try( ServerSocket socket = new ServerSocket( 0 ) )
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Starts the web application in the folder on the port (a free one for 0).
   */
  public static WebAppContext serve( File folder, int port ) throws Exception
  {
    Server server = new Server( port );
    WebAppContext context = new WebAppContext( folder.getAbsolutePath(), "/welmeto" );
    // Parent-first loading gives the test and the web application the same classes, so the test
    // can read the static state of ORBServlet, ORBSessions and the registries.
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();

    // A web application that fails to start leaves its exception here rather than failing
    // server.start.
    if( context.getUnavailableException() != null )
      throw new IllegalStateException( "the web application did not start", context.getUnavailableException() );

    return context;
  }

  public TestWebApp start() throws Exception
  {
    context = serve( folder, 0 );
    // Port 0 lets the system choose one; the real port is read back from the first connector.
    root = "http://localhost:" + ( (ServerConnector) context.getServer().getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/";
    return this;
  }

  /**
   * Stops the server, if this object started one, and deletes the folder.
   */
  public void stop() throws Exception
  {
    // Without start there is no server, and only the folder is deleted.
    if( context != null )
      context.getServer().stop();

    // The folder is gone afterwards, so the instance cannot be started again.
    IO.delete( folder );
  }

  public Statement apply( final Statement base, Description description )
  {
    return new Statement()
    {
      public void evaluate() throws Throwable
      {
        // start is outside the try: if it fails, stop does not run and the folder is left behind.
        start();

        try
        {
          base.evaluate();
        }
        finally
        {
          stop();
        }
      }
    };
  }

  public String gateway()
  {
    return root + "welmeto.wo";
  }

  /**
   * POSTs the content to welmeto.wo with the query and the request headers given in pairs; the
   * connection, its request sent.
   */
  public HttpURLConnection post( String query, String contentType, byte[] content, String... headers ) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( gateway() + query ).openConnection();
    connection.setRequestMethod( "POST" );
    connection.setRequestProperty( "Content-Type", contentType );

    for( int i = 0; i < headers.length; i += 2 )
      connection.setRequestProperty( headers[ i ], headers[ i + 1 ] );

    connection.setDoOutput( true );
    // Writing and closing the stream sends the request; the caller reads the response from the
    // connection.
    OutputStream out = connection.getOutputStream();
    out.write( content );
    out.close();
    return connection;
  }

  /**
   * A remoting message (messageId m1) that calls the operation of the destination with the
   * arguments.
   */
  public static RemotingMessage remoting( String destination, String operation, Object... args )
  {
    RemotingMessage message = new RemotingMessage();
    message.destination = destination;
    message.operation = operation;
    message.messageId = "m1";
    message.headers = new Hashtable();
    // The outer array is the body; the inner one is the argument list.
    message.body = new BodyHolder( new Object[]{ args } );
    return message;
  }

  public Answer call( String service, String method, Object... args ) throws Exception
  {
    return call( null, service, method, args );
  }

  /**
   * Calls the service with the message headers given (none for null).
   */
  public Answer call( Hashtable headers, String service, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( gateway() ).invoke( service, method, args, null, headers, answer );
    return answer;
  }

  /**
   * The result of the call; a fault is thrown as an Exception with its message.
   */
  public Object result( String service, String method, Object... args ) throws Exception
  {
    Answer answer = call( service, method, args );

    if( answer.fault != null )
      throw new Exception( answer.fault.getMessage() );

    return answer.result;
  }

  /**
   * The description of the service that the DescribeService header asks for.
   */
  @SuppressWarnings( "unchecked" )
  public Map<String, Object> describe( String service ) throws Exception
  {
    Answer answer = new Answer();
    // The DescribeService header makes the server answer the description instead of calling the
    // method, so the method name "any" is never called.
    new WelmetoClient( gateway() ).invoke( service, "any", new Object[ 0 ], Collections.singletonMap( "DescribeService", "true" ), null, answer );
    return (Map<String, Object>) answer.result;
  }

  /**
   * Sends the V3 message; the acknowledge message or the fault.
   */
  public Answer send( V3Message message ) throws Exception
  {
    Answer answer = new Answer();
    new WelmetoClient( gateway() ).sendMessage( message, answer );
    return answer;
  }
}
