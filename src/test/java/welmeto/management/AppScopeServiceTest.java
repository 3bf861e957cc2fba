/*
 * Tests the console's management service against an in-memory Red5 setup. A global scope "default"
 * holds the console application, whose handler is the service, and a "chat" application holding a
 * three-byte video file, a shared object, and one client connection. A console connection then
 * receives pushed "OnReports" calls. The Welme root path is a global setting: it points into a
 * temporary apps folder for each test and is restored afterwards. Content-file methods must stay
 * inside the applications folder.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.red5.server.Client;
import org.red5.server.Scope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.persistence.RamPersistence;
import org.red5.server.so.SharedObjectScope;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

import welmeto.management.messaging.MessagingConnectionInfo;
import welmeto.management.messaging.MessagingScope;
import welmeto.management.messaging.MessagingScopeReport;
import welmeto.messaging.WelmeToApplication;
import welmeto.util.Paths;

/**
 * The console's Red5 application (on the stand-in host): the applications, their media, shared
 * objects and connections, and the media files of the applications folder.
 */
public class AppScopeServiceTest
{
  /**
   * A handler class of the web application that the console offers.
   */
  public static class Chat extends WelmeToApplication
  {
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Read when the instance is created, before startHost changes it. stopHost puts it back so that
   * later tests see the original root.
   */
  private final String oldRoot = Paths.getWelmeToPath();
  private File apps;
  private File webRoot;
  private AppScopeService service = new AppScopeService();
  private RTMPConnection console;
  private Scope consoleApp;

  /**
   * Builds the scope tree fresh for each test. The web context's resource loader resolves relative
   * paths under webRoot, so the scanned media come from the temporary folder.
   */
  @Before
  public void startHost() throws Exception
  {
    apps = folder.newFolder( "apps" );
    webRoot = new File( apps, "welmeto" );
    Paths.setWelmeToPath( webRoot.getPath() );

    final GenericApplicationContext web = new GenericApplicationContext();
    web.setResourceLoader( new DefaultResourceLoader()
    {
      @Override
      protected Resource getResourceByPath( String path )
      {
        return new FileSystemResource( new File( webRoot, path ) );
      }
    } );
    Scope global = new Scope( null, "default" );
    global.setContext( () -> web );
    consoleApp = new Scope( global, "console" );
    // Console is added before chat. The scope tree test expects chat as item 1.
    global.addChildScope( consoleApp );
    consoleApp.setHandler( service );
    Scope chat = new Scope( global, "chat" );
    global.addChildScope( chat );
    chat.setHandler( new Chat() );

    // write stores three bytes, which the test reads back as the file's Length of 3.
    write( new File( webRoot, "streams/default/chat/intro.flv" ) );
    SharedObjectScope lobby = new SharedObjectScope( chat, "lobby", false, new RamPersistence( chat ) );
    chat.addChildScope( lobby );
    lobby.setAttribute( "topic", "news" );
    new RTMPConnection( new Client(), "localhost", "127.0.0.2", 50002 ).connect( chat, new Object[0] );
    console = new RTMPConnection( new Client(), "localhost", "127.0.0.1", 50001 );
    // The connection that makes the service start its reports. Its invoked queue records the calls
    // pushed to it.
    console.connect( consoleApp, new Object[0] );
  }

  @After
  public void stopHost()
  {
    console.close();
    Paths.setWelmeToPath( oldRoot );
  }

  @Test
  public void consoleSeesAndManagesTheApplications() throws Exception
  {
    // Item 1 of the tree is chat, given the order in which the child scopes were added.
    MessagingScope chat = (MessagingScope) service.GetScopeTree().Items.get( 1 );
    assertEquals( "/default/chat", chat.Path );
    assertEquals( "intro.flv", chat.VideoResources.get( 0 ).FileName );
    assertEquals( Long.valueOf( 3 ), chat.VideoResources.get( 0 ).Length );

    // Waits up to five seconds for the first report. Argument 0 of the call is the array of scope
    // reports, and the test expects chat's report at index 2.
    Object[] call = console.invoked.poll( 5, TimeUnit.SECONDS );
    assertEquals( "OnReports", call[ 0 ] );
    MessagingScopeReport report = ( (MessagingScopeReport[]) ( (Object[]) call[ 1 ] )[ 0 ] )[ 2 ];
    assertEquals( "chat", report.ScopePath );
    assertEquals( 1, report.ConnectionsCount );
    assertEquals( "lobby", report.SharedObjects.get( 0 ).Name );

    assertEquals( "news", ( (Map) service.GetSharedObjectData( "/default/chat", "lobby" ) ).get( "topic" ) );

    MessagingConnectionInfo[] connections = service.GetConnections( "/default/chat" );
    assertEquals( 1, connections.length );
    assertEquals( "127.0.0.2", connections[ 0 ].IPAddress );
    assertEquals( 50002, connections[ 0 ].Port );

    assertTrue( service.CloseConnection( "/default/chat", "127.0.0.2" ) );
    assertEquals( 0, service.GetConnections( "/default/chat" ).length );

    // getServices scans the class path folder. The compiled Chat class is copied there so that it
    // is the one handler class found.
    File handler = new File( Paths.getClassPath(), "welmeto/management/AppScopeServiceTest$Chat.class" );
    handler.getParentFile().mkdirs();
    Files.copy( getClass().getResourceAsStream( "AppScopeServiceTest$Chat.class" ), handler.toPath() );
    assertEquals( Arrays.asList( Chat.class.getName() ), service.getServices() );
  }

  @Test
  public void reportsRunWhileAConsoleIsConnected() throws Exception
  {
    // The reports must still be running after a second console connects and leaves. The queue is
    // cleared so that only a report sent after the close can satisfy the last poll.
    assertEquals( "OnReports", console.invoked.poll( 5, TimeUnit.SECONDS )[ 0 ] );
    RTMPConnection second = new RTMPConnection( new Client(), "localhost", "127.0.0.3", 50003 );
    second.connect( consoleApp, new Object[0] );
    second.close();
    console.invoked.clear();
    assertNotNull( console.invoked.poll( 5, TimeUnit.SECONDS ) );
  }

  @Test
  public void contentFilesStayInTheirFolders() throws Exception
  {
    // Chat's own streams folder under apps, distinct from the streams folder under webRoot that
    // the scope scan reads.
    File streams = new File( apps, "chat/streams" );
    write( new File( streams, "a.flv" ) );
    write( new File( webRoot, "upload/u1/c.mp3" ) );

    // The steps depend on each other: a.flv becomes b.flv, c.mp3 moves in from upload/u1, then
    // b.flv is removed. This leaves c.mp3 alone and the emptied upload folder gone.
    assertTrue( service.RenameContentFile( "chat", "a.flv", "b.flv" ) );
    assertTrue( service.AddContentFile( "chat/streams", "u1", "c.mp3" ) );
    assertTrue( service.RemoveContentFile( "chat/streams", "b.flv" ) );
    assertEquals( Arrays.asList( "c.mp3" ), Arrays.asList( streams.list() ) );
    assertFalse( new File( webRoot, "upload/u1" ).exists() );

    // Each of these names tries to reach outside its folder with "..". Each must be refused and
    // leave c.mp3 in place.
    assertFalse( service.RenameContentFile( "chat", "c.mp3", "../../c.mp3" ) );
    assertFalse( service.RemoveContentFile( "..", "apps/chat/streams/c.mp3" ) );
    assertFalse( service.AddContentFile( "chat/streams", "..", "welmeto" ) );
    assertTrue( new File( streams, "c.mp3" ).exists() );
  }

  private static void write( File file ) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), new byte[]{ 1, 2, 3 } );
  }
}
