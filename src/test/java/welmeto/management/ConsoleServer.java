package welmeto.management;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;

import acme.billing.Billing;
import acme.billing.BillingHome;
import welmeto.client.Fault;
import welmeto.client.IResponder;
import welmeto.client.WelmetoClient;

/**
 * The web application as the console reaches it: a copy of src/main/webapp with the shipped
 * welmeto-config.xml (its EJB service browser finds the billing bean's home in a JNDI naming
 * service, an RMI registry on this machine), and whose ACL has the user admin in the role
 * administrator.
 */
public class ConsoleServer
{
  public static File webapp;
  public static String root;
  private static Server server;
  private static Registry registry;
  private static BillingHomeBean home = new BillingHomeBean();

  /**
   * The billing bean's home, as an EJB container binds it.
   */
  public static class BillingHomeBean implements BillingHome
  {
    public Billing create()
    {
      return null;
    }

    public void remove( Handle handle )
    {
    }

    public void remove( Object primaryKey )
    {
    }

    public EJBMetaData getEJBMetaData()
    {
      return null;
    }

    public HomeHandle getHomeHandle()
    {
      return null;
    }
  }

  public static void start() throws Exception
  {
    int port;
    try( ServerSocket socket = new ServerSocket( 0 ) )
    {
      port = socket.getLocalPort();
    }
    registry = LocateRegistry.createRegistry( port );
    registry.bind( "BillingHome", UnicastRemoteObject.exportObject( home, 0 ) );
    System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory" );
    System.setProperty( Context.PROVIDER_URL, "rmi://127.0.0.1:" + port );

    webapp = Files.createTempDirectory( "console-webapp" ).toFile();
    IO.copyDir( new File( "src/main/webapp" ), webapp );
    new File( webapp, "WEB-INF/classes" ).mkdirs();
    Files.copy( new File( "src/main/resources/welmeto-config.xml" ).toPath(), new File( webapp, "WEB-INF/classes/welmeto-config.xml" ).toPath() );
    Files.write( new File( webapp, "WEB-INF/acl.xml" ).toPath(),
                 "<acl><user><name>admin</name><password>secret</password><role>administrator</role></user></acl>".getBytes( StandardCharsets.UTF_8 ) );

    server = new Server( 0 );
    WebAppContext context = new WebAppContext( webapp.getAbsolutePath(), "/welmeto" );
    context.setParentLoaderPriority( true );
    server.setHandler( context );
    server.start();
    root = "http://localhost:" + ( (ServerConnector) server.getConnectors()[ 0 ] ).getLocalPort() + "/welmeto/";
  }

  public static void stop() throws Exception
  {
    server.stop();
    UnicastRemoteObject.unexportObject( home, true );
    UnicastRemoteObject.unexportObject( registry, true );
    System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
    System.clearProperty( Context.PROVIDER_URL );
    IO.delete( webapp );
  }

  /**
   * Calls a method of a console service; a fault is thrown with its message.
   */
  public static Object call( String service, String method, Object... args ) throws Exception
  {
    final Object[] answer = new Object[ 2 ];
    new WelmetoClient( root + "welmeto.wo" ).invoke( service, method, args, new IResponder()
    {
      public void responseHandler( Object adaptedObject )
      {
        answer[ 0 ] = ( (Object[]) adaptedObject )[ 0 ];
      }

      public void errorHandler( Fault fault )
      {
        answer[ 1 ] = fault;
      }
    } );

    if( answer[ 1 ] != null )
      throw new Exception( ( (Fault) answer[ 1 ] ).getMessage() );

    return answer[ 0 ];
  }
}
