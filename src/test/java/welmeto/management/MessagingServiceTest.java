/*
 * Exercises the console's messaging service through one ConsoleServer that the class rule starts
 * once for all tests in the class, so the tests share its destinations and clients. Every service
 * call goes through call, which hands the method name and arguments to console.result; content and
 * destinations unpack the typed results. The test-drive test subscribes a new client to "chat"
 * before sending to it. The destination test removes the destination it adds, so "chat" is left
 * for the code generation test, which reads it whatever order JUnit runs the tests in.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.management.codegen.CodegenFormat;
import welmeto.management.messaging.DestinationMessageReport;
import welmeto.management.messaging.DestinationMessageReportRequest;
import welmeto.management.messaging.FlexMessagingDestination;
import welmeto.management.messaging.codeGen.MessagingCodeGenRequest;
import welmeto.management.messaging.testDrive.SubscriberMessage;
import welmeto.management.messaging.testDrive.SubscriberMessages;
import welmeto.management.messaging.testDrive.TestDriveMessage;
import welmeto.messaging.v3.FlexClient;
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

  @ClassRule
  public static ConsoleServer console = new ConsoleServer();

  /**
   * The arguments travel as varargs, so a single array argument has to be cast to Object, as at
   * the report call below, or Java spreads it into separate arguments.
   */
  private static Object call( String method, Object... args ) throws Exception
  {
    return console.result( SERVICE, method, args );
  }

  /**
   * Looks the file up by name in the generated tree and returns its text; find gives null for a
   * file that was not generated, and reading Content on that null throws a NullPointerException.
   */
  private static String content( Object result, String fileName )
  {
    return ( (CodeFile) ( (CodegeneratorResult) result ).Result.find( fileName ) ).Content;
  }

  /**
   * Asks the server again on every call, so the list shows renames and deletions made since the
   * last call.
   */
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
    // The id read here is used below both to subscribe the client and to fetch its messages.
    String dsId = (String) call( "getDsId" );
    // Two calls in a row give different ids.
    assertNotEquals( dsId, call( "getDsId" ) );

    // The subscription comes before sendMessage so that this client is already subscribed to
    // "chat" when the message is sent.
    console.send( new FlexClient( null, null ).command( CommandMessage.SUBSCRIBE_OPERATION, dsId, "console", "chat" ) );

    DestinationMessageReportRequest request = new DestinationMessageReportRequest();
    request.destinationId = "chat";
    // Both report windows start one second before now, so the one message sent just after falls
    // inside them and messagesIn counts exactly 1.
    request.messagesInTimeStamp = request.messagesOutTimeStamp = System.currentTimeMillis() - 1000;

    TestDriveMessage message = new TestDriveMessage();
    message.Destination = "chat";
    message.Body = "hello";
    message.Headers = new Hashtable();
    call( "sendMessage", message );

    SubscriberMessages received = (SubscriberMessages) call( "getSubscriberMessages", dsId );
    assertEquals( "hello", ( (SubscriberMessage) received.Messages.get( 0 ) ).body );

    // The request array is cast to Object so it reaches the service as a single argument rather
    // than being spread into the argument list.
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

    // The copy is named "Copy_of_" followed by the original id, here "Copy_of_chat".
    FlexMessagingDestination copy = (FlexMessagingDestination) call( "createMessagingDestinationCopy", chat );
    assertEquals( "Copy_of_chat", copy.destinationId );
    copy.destinationId = "support";
    // The old id is passed with the edited copy so the server replaces that entry; the checks
    // below show the old id gone and the new one written to messaging-config.xml.
    call( "updateMessagingDestination", copy, "Copy_of_chat" );
    assertTrue( destinations().contains( "support" ) );
    assertFalse( destinations().contains( "Copy_of_chat" ) );
    assertTrue( console.read( "WEB-INF/flex/messaging-config.xml" ).contains( "<destination id=\"support\">" ) );

    // Deleting returns the removed id.
    assertEquals( "support", call( "deleteMessagingDestination", "support" ) );
    assertFalse( destinations().contains( "support" ) );
    // A second delete of the same id fails, so it goes through console.call and is read through
    // failure() rather than result.
    assertEquals( "Wrong destination", console.call( SERVICE, "deleteMessagingDestination", "support" ).failure() );
  }

  @Test
  public void clientCodeIsGeneratedForDestinationsAndApplications() throws Exception
  {
    assertEquals( "ActionScript 3", ( (CodegenFormat) ( (Object[]) call( "getCodegenFormats" ) )[ 0 ] ).getName() );
    assertEquals( 1, ( (Object[]) call( "getApplicationsCodegenFormats" ) ).length );

    MessagingCodeGenRequest request = new MessagingCodeGenRequest();
    request.destinationId = "chat";
    request.welmetoURL = console.root + "welmeto";
    // With fullCode set, the result also holds Main.mxml, and the channel URL ends in the
    // welmetoURL followed by "/welmeto.wo".
    request.fullCode = true;
    Object destinationCode = call( "generateCode", request );
    assertTrue( content( destinationCode, "chatMessaging.as" ).contains( "new AMFChannel( \"my-polling-amf\", \"" + console.root + "welmeto/welmeto.wo\" )" ) );
    assertTrue( content( destinationCode, "Main.mxml" ).contains( "new chatMessaging( trace )" ) );

    // The positional overload: with these arguments the result holds no Main.mxml but carries zip
    // bytes.
    CodegeneratorResult zipped = (CodegeneratorResult) call( "generateCode", "chat", console.root + "welmeto", false, true, 0 );
    assertNull( zipped.Result.find( "Main.mxml" ) );
    assertTrue( zipped.outputZipBytes.length > 0 );

    int port = Integer.parseInt( console.root.replaceAll( ".*:(\\d+)/.*", "$1" ) );
    // With the array {5}, the connection URL is rtmpt on the server's own port; with an empty
    // array it is plain rtmp with no port.
    Object tunnelled = call( "generateApplicationCode", "live/chat", 0, new int[]{ 5 } );
    assertTrue( content( tunnelled, "live_chatConnection.as" ).contains( "\"rtmpt://localhost:" + port + "/live/chat\"" ) );
    Object direct = call( "generateApplicationCode", "live/chat", 0, new int[ 0 ] );
    assertTrue( content( direct, "live_chatConnection.as" ).contains( "\"rtmp://localhost/live/chat\"" ) );
  }
}
