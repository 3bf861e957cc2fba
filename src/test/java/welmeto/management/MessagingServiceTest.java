package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import welmeto.client.WelmetoClient;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.messaging.DestinationMessageReport;
import welmeto.management.messaging.DestinationMessageReportRequest;
import welmeto.management.messaging.FlexMessagingDestination;
import welmeto.management.messaging.codeGen.MessagingCodeGenRequest;
import welmeto.management.messaging.testDrive.SubscriberMessage;
import welmeto.management.messaging.testDrive.SubscriberMessages;
import welmeto.management.messaging.testDrive.TestDriveMessage;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.v3types.CommandMessage;

/**
 * The console's messaging page, called over remoting: test drive, the destinations of
 * messaging-config.xml, message counts and client code for destinations and applications.
 */
public class MessagingServiceTest
{
  private static final String SERVICE = MessagingService.class.getName();

  @BeforeClass
  public static void start() throws Exception
  {
    ConsoleServer.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ConsoleServer.stop();
  }

  private static Object call( String method, Object... args ) throws Exception
  {
    return ConsoleServer.call( SERVICE, method, args );
  }

  private static String content( Object result, String fileName )
  {
    return ( (CodeFile) ( (CodegeneratorResult) result ).Result.find( fileName ) ).Content;
  }

  private static List<String> destinations() throws Exception
  {
    List<String> ids = new ArrayList<String>();

    for( Object destination : (Object[]) call( "getDestinationsScopeTree" ) )
      ids.add( ( (FlexMessagingDestination) destination ).destinationId );

    return ids;
  }

  @Test
  public void testDriveMessagesReachTheSubscriberAndAreCounted() throws Exception
  {
    String dsId = (String) call( "getDsId" );
    assertNotEquals( dsId, call( "getDsId" ) );

    CommandMessage subscribe = new CommandMessage();
    subscribe.operation = CommandMessage.SUBSCRIBE_OPERATION;
    subscribe.destination = "chat";
    subscribe.clientId = "console";
    subscribe.messageId = "s1";
    subscribe.headers = new Hashtable();
    subscribe.headers.put( "DSId", dsId );
    new WelmetoClient( ConsoleServer.root + "welmeto.wo" ).sendMessage( subscribe, null );

    DestinationMessageReportRequest request = new DestinationMessageReportRequest();
    request.destinationId = "chat";
    request.messagesInTimeStamp = request.messagesOutTimeStamp = System.currentTimeMillis() - 1000;

    TestDriveMessage message = new TestDriveMessage();
    message.Destination = "chat";
    message.Body = "hello";
    message.Headers = new Hashtable();
    call( "sendMessage", message );

    SubscriberMessages received = (SubscriberMessages) call( "getSubscriberMessages", dsId );
    assertEquals( "hello", ( (SubscriberMessage) received.Messages.get( 0 ) ).body );

    DestinationMessageReport report = (DestinationMessageReport) ( (Object[]) call( "getDestinationMessageReports", (Object) new Object[]{ request } ) )[ 0 ];
    assertEquals( Long.valueOf( 1 ), report.messagesIn );
  }

  @Test
  public void destinationsAreCopiedRenamedAndDeleted() throws Exception
  {
    assertTrue( destinations().contains( "chat" ) );
    assertTrue( ( (Map) call( "getMessagingDestinationDescriptions" ) ).containsKey( "message-service-handler" ) );

    FlexMessagingDestination chat = null;
    for( Object destination : (Object[]) call( "getDestinationsScopeTree" ) )
      if( ( (FlexMessagingDestination) destination ).destinationId.equals( "chat" ) )
        chat = (FlexMessagingDestination) destination;

    FlexMessagingDestination copy = (FlexMessagingDestination) call( "createMessagingDestinationCopy", chat );
    assertEquals( "Copy_of_chat", copy.destinationId );
    copy.destinationId = "support";
    call( "updateMessagingDestination", copy, "Copy_of_chat" );
    assertTrue( destinations().contains( "support" ) );
    assertFalse( destinations().contains( "Copy_of_chat" ) );
    String saved = new String( Files.readAllBytes( new File( ConsoleServer.webapp, "WEB-INF/flex/messaging-config.xml" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( saved.contains( "<destination id=\"support\">" ) );

    assertEquals( "support", call( "deleteMessagingDestination", "support" ) );
    assertFalse( destinations().contains( "support" ) );
    try
    {
      call( "deleteMessagingDestination", "support" );
      throw new AssertionError( "deleted twice" );
    }
    catch( Exception e )
    {
      assertEquals( "Wrong destination", e.getMessage() );
    }
  }

  @Test
  public void clientCodeIsGeneratedForDestinationsAndApplications() throws Exception
  {
    assertEquals( "ActionScript 3", ( (CodegenFormat) ( (Object[]) call( "getCodegenFormats" ) )[ 0 ] ).getName() );
    assertEquals( 1, ( (Object[]) call( "getApplicationsCodegenFormats" ) ).length );

    MessagingCodeGenRequest request = new MessagingCodeGenRequest();
    request.destinationId = "chat";
    request.welmetoURL = ConsoleServer.root + "welmeto";
    request.fullCode = true;
    Object destinationCode = call( "generateCode", request );
    assertTrue( content( destinationCode, "chatMessaging.as" ).contains( "new AMFChannel( \"my-polling-amf\", \"" + ConsoleServer.root + "welmeto/welmeto.wo\" )" ) );
    assertTrue( content( destinationCode, "Main.mxml" ).contains( "new chatMessaging( trace )" ) );

    CodegeneratorResult zipped = (CodegeneratorResult) call( "generateCode", "chat", ConsoleServer.root + "welmeto", false, true, 0 );
    assertNull( zipped.Result.find( "Main.mxml" ) );
    assertTrue( zipped.outputZipBytes.length > 0 );

    int port = Integer.parseInt( ConsoleServer.root.replaceAll( ".*:(\\d+)/.*", "$1" ) );
    Object tunnelled = call( "generateApplicationCode", "live/chat", 0, new int[]{ 5 } );
    assertTrue( content( tunnelled, "live_chatConnection.as" ).contains( "\"rtmpt://localhost:" + port + "/live/chat\"" ) );
    Object direct = call( "generateApplicationCode", "live/chat", 0, new int[ 0 ] );
    assertTrue( content( direct, "live_chatConnection.as" ).contains( "\"rtmp://localhost/live/chat\"" ) );
  }
}
