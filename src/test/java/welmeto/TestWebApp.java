package welmeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;

import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;
import welmeto.util.AmazonUtil;
import welmeto.v3types.V3Message;

/**
 * A copy of the web application in a folder of its own, with its own welmeto-config.xml in
 * WEB-INF/classes, run in embedded Jetty as web.xml starts it.
 */
public class TestWebApp implements IResponder
{
  public final File folder;
  public String root;
  public WebAppContext context;
  private Server server;

  public Object result;
  public Fault fault;

  /**
   * The shipped configuration with each text of the pairs given replaced by the text after it.
   */
  public TestWebApp( String... edits ) throws IOException
  {
    System.setProperty( AmazonUtil.METADATA_URL_PROPERTY, "http://127.0.0.1:9" );
    folder = Files.createTempDirectory( "welmeto" ).toFile();
    IO.copyDir( new File( "src/main/webapp" ), folder );
    String config = new String( Files.readAllBytes( new File( "src/main/resources/welmeto-config.xml" ).toPath() ), "UTF-8" );

    for( int i = 0; i < edits.length; i += 2 )
    {
      if( !config.contains( edits[ i ] ) )
        throw new IllegalArgumentException( edits[ i ] );

      config = config.replace( edits[ i ], edits[ i + 1 ] );
    }

    write( "WEB-INF/classes/welmeto-config.xml", config );
  }

  public void write( String path, String text ) throws IOException
  {
    File file = new File( folder, path );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
  }

  public TestWebApp start() throws Exception
  {
    server = new Server( 0 );
    context = new WebAppContext( folder.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();
    root = "http://localhost:" + ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/";
    return this;
  }

  /**
   * Stops the server, if this object started one, and deletes the folder.
   */
  public void stop() throws Exception
  {
    if( server != null )
      server.stop();

    IO.delete( folder );
  }

  /**
   * Calls the service through welmeto.wo with the message headers given (none for null); the
   * result or the fault is kept in this object.
   */
  public TestWebApp call( String service, String method, Hashtable headers, Object... args ) throws Exception
  {
    result = null;
    fault = null;
    new WelmetoClient( root + "welmeto.wo" ).invoke( service, method, args, null, headers, this );
    return this;
  }

  /**
   * Sends the V3 message to welmeto.wo; the acknowledge message or the fault is kept in this
   * object.
   */
  public TestWebApp send( V3Message message ) throws Exception
  {
    result = null;
    fault = null;
    new WelmetoClient( root + "welmeto.wo" ).sendMessage( message, this );
    return this;
  }

  public void responseHandler( Object adaptedObject )
  {
    result = ( (Object[]) adaptedObject )[ 0 ];
  }

  public void errorHandler( Fault fault )
  {
    this.fault = fault;
  }
}
