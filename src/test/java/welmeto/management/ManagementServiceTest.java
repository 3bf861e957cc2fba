/*
 * Drives the console's ManagementService through remote calls on a ConsoleServer rule, and fetches
 * generated client code over HTTP from codegen.wo. The rule starts the server once for the whole
 * class with the Hibernate browser added, and the static block deploys InvoiceService before any
 * test runs, so it is listed under Java Objects and code can be generated for it. Tests read
 * results with console.result and error texts with failure. When generateCode is called with its
 * saving flag set, it returns a DownloadUri, and download passes that back to codegen.wo to get
 * the zip.
 */
package welmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.ClassRule;
import org.junit.Test;

import com.example.shop.InvoiceService;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceMethod;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServicePackage;
import welmeto.util.StreamReader;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.util.codegen.SilverlightXsltExtension;

/**
 * The console's service tree and client code generation, called over remoting; generated code is
 * downloaded from codegen.wo.
 */
public class ManagementServiceTest
{
  /**
   * Remote calls name the service by this class name.
   */
  private static final String SERVICE = ManagementService.class.getName();

  /**
   * The shipped configuration, with the Hibernate browser added, and a class deployed.
   */
  @ClassRule
  public static ConsoleServer console = new ConsoleServer( ConsoleServer.HIBERNATE_BROWSER );

  static
  {
    // Runs when the class loads, after the rule field is built and before any test uses the
    // server.
    console.deploy( InvoiceService.class );
  }

  private static String failure( String method, Object... args ) throws Exception
  {
    // Returns the fault message of the call instead of its result, so each expected error is
    // compared as text.
    return console.call( SERVICE, method, args ).failure();
  }

  private static String content( CodegeneratorResult result, String fileName )
  {
    // Looks the file up by name in the generated tree; the cast expects the name to lead to a
    // file, not a folder.
    return ( (CodeFile) result.Result.find( fileName ) ).Content;
  }

  /**
   * The entries of a zip that codegen.wo sends, with their text; or the HTTP status when it sends
   * none.
   */
  private static Map<String, String> download( String query ) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL( console.root + "codegen.wo?" + query ).openConnection();
    Map<String, String> entries = new LinkedHashMap<String, String>();

    // Any status other than 200 yields one entry keyed by the status, for example "HTTP 404" with
    // empty text, so callers compare key sets for both outcomes.
    if( connection.getResponseCode() != 200 )
      return Collections.singletonMap( "HTTP " + connection.getResponseCode(), "" );

    assertEquals( "application/zip", connection.getContentType() );
    ZipInputStream zip = new ZipInputStream( connection.getInputStream() );

    // Each entry is read to its end before the next is asked for. The LinkedHashMap keeps zip
    // order, and the README check below depends on that order.
    for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
      entries.put( entry.getName(), new String( StreamReader.readStream( zip ), StandardCharsets.UTF_8 ) );

    return entries;
  }

  @Test
  public void serviceTreeComesFromTheConfiguredBrowsers() throws Exception
  {
    // ping returns nothing, so a null result shows only that the call went through.
    assertNull( console.result( SERVICE, "ping" ) );

    Object[] packages = (Object[]) console.result( SERVICE, "getServices" );
    // The top level holds one package per configured browser, in this order.
    assertEquals( Arrays.asList( "Enterprise Java Beans", "Hibernate Objects", "Java Objects" ), Arrays.stream( packages ).map( node -> ( (ServicePackage) node ).Name ).collect( Collectors.toList() ) );

    Object[] children = (Object[]) console.result( SERVICE, "getServiceChildren", "Enterprise Java Beans", "" );
    Service bean = (Service) children[ 0 ];
    assertEquals( "BillingHome", bean.Name );
    ServiceMethod bill = (ServiceMethod) bean.findItem( "bill" );
    assertEquals( "Invoice", bill.ReturnDataType.Name );
    assertEquals( "array of (String, Number)", bill.NeutralName );
    // A name with no browser behind it gives this fault text.
    assertEquals( "unknown service - Spring beans", failure( "getServiceChildren", "Spring beans", "" ) );

    // the deployed classes by package, each a service with its methods
    assertEquals( "com", ( (ServiceNode) ( (Object[]) console.result( SERVICE, "getServiceChildren", "Java Objects", "" ) )[ 0 ] ).Name );
    // Given a package path, the call lists the classes in that package; InvoiceService comes first
    // in com.example.shop.
    Service invoices = (Service) ( (Object[]) console.result( SERVICE, "getServiceChildren", "Java Objects", "com.example.shop" ) )[ 0 ];
    assertEquals( "InvoiceService", invoices.Name );
    // The neutral name lists the parameter types, here the two numbers of total.
    assertEquals( "array of (Number, Number)", ( (ServiceMethod) invoices.findItem( "total" ) ).NeutralName );

    // the mapped entities' packages, each with its HibernateSession service
    ServiceNode shop = (ServiceNode) ( (Object[]) console.result( SERVICE, "getServiceChildren", "Hibernate Objects", "com.example" ) )[ 0 ];
    assertEquals( "shop", shop.Name );
    // The first item under a Hibernate package node is the session service made for that package.
    Service session = (Service) shop.Items.get( 0 );
    assertEquals( "HibernateSession", session.Name );
    assertEquals( "array of (String, Object)", ( (ServiceMethod) session.findItem( "get" ) ).NeutralName );

    assertEquals( Boolean.FALSE, ( (Map) console.result( SERVICE, "getBackEndSettings" ) ).get( "EnableConsoleUpload" ) );
    assertEquals( console.gateway(), console.result( SERVICE, "getEndpointURL" ) );
    // getRootURL ends before "/welmeto", so appending it gives the console root followed by
    // "welmeto".
    assertEquals( console.root + "welmeto", console.result( SERVICE, "getRootURL" ) + "/welmeto" );
  }

  @Test
  public void codeIsGeneratedZippedAndDownloaded() throws Exception
  {
    Object[] formats = (Object[]) console.result( SERVICE, "getCodegenFormats" );
    assertEquals( "ActionScript 3", ( (CodegenFormat) formats[ 0 ] ).getName() );
    assertEquals( "Silverlight C#", ( (CodegenFormat) formats[ 1 ] ).getName() );

    // Arguments: service and method joined as "BillingHome^bill", the sample values that appear in
    // Main.mxml, format index 0 (first in the list above, ActionScript 3), and two flags; the
    // result is expected to be saved on the server.
    CodegeneratorResult code = (CodegeneratorResult) console.result( SERVICE, "generateCode", "BillingHome^bill", new Object[]{ "ACME", 12.5 }, 0, true, true );
    assertTrue( content( code, "Billing.as" ).contains( "remoteObject.source = \"BillingHome\";" ) );
    assertTrue( content( code, "Billing.as" ).contains( "public function bill( arg0:String, arg1:Number ):AsyncToken" ) );
    assertTrue( content( code, "Invoice.as" ).contains( "public var status:Status;" ) );
    assertTrue( content( code, "Main.mxml" ).contains( "service.bill( \"ACME\", 12.5 )" ) );
    assertTrue( code.LineCount > 50 );
    assertTrue( code.SavedOnServer );

    // Downloading the saved result by its uri gives the whole project, with the README as its
    // first entry.
    Set<String> saved = download( "uri=" + code.DownloadUri ).keySet();
    assertEquals( "/weborbassets/codegen/as3/README.txt", saved.iterator().next() );
    assertTrue( saved.toString(), saved.containsAll( Arrays.asList( ".actionScriptProperties", "acme/billing/Invoice.as", "html-template/index.template.html" ) ) );

    // Asking by class name with type 1 gives a single C# file for the service, which points its
    // client at the console's welmeto.wo.
    Map<String, String> downloaded = download( "className=BillingHome&type=1" );
    assertEquals( Collections.singleton( "BillingHome.cs" ), downloaded.keySet() );
    assertTrue( downloaded.get( "BillingHome.cs" ).contains( "new WelmetoClient( \"" + console.root + "welmeto.wo\" )" ) );

    // a Silverlight generation on another thread meanwhile leaves this one's service name alone
    final SilverlightXsltExtension silverlight = new SilverlightXsltExtension();
    final Service billing = new Service();
    billing.serviceName = "acme.billing.BillingHome";
    // Sets up the extension on this thread with the billing service; the name read back later has
    // no package.
    silverlight.createExtension( billing, false );
    Thread other = new Thread( () -> silverlight.createExtension( new Service(), false ) );
    other.start();
    other.join();
    // The other thread has finished createExtension by the time join returns, yet this thread
    // still reads its own name, so the name is expected to be held per thread.
    assertEquals( "BillingHome", SilverlightXsltExtension.getServiceName() );

    // Null arguments mean no sample values; the deployed class is found by its full name.
    CodegeneratorResult invoices = (CodegeneratorResult) console.result( SERVICE, "generateCode", InvoiceService.class.getName(), null, 0, true, false );
    assertTrue( content( invoices, "InvoiceService.as" ).contains( "public function total( net:Number, rate:Number ):AsyncToken" ) );
    assertTrue( download( "className=com.example.shop.InvoiceService&type=0" ).get( "com/example/shop/InvoiceService.as" ).contains( "remoteObject.source = \"com.example.shop.InvoiceService\";" ) );

    CodegeneratorResult session = (CodegeneratorResult) console.result( SERVICE, "generateCode", "com.example.shop.HibernateSession", null, 0, true, false );
    assertTrue( content( session, "HibernateSession.as" ).contains( "public function get( arg0:String, arg1:int ):AsyncToken" ) );
    // The session's download also carries the mapped entity classes, such as Customer.
    assertTrue( download( "className=com.example.shop.HibernateSession&type=0" ).keySet().containsAll( Arrays.asList( "com/example/shop/HibernateSession.as", "com/example/shop/Customer.as" ) ) );
  }

  @Test
  public void codeGenerationRefusesUnknownServicesFormatsAndDownloads() throws Exception
  {
    // An unknown service is reported under the name it was asked for.
    assertEquals( "Service NoSuchBean not found", failure( "generateCode", "NoSuchBean", null, 0, false, false ) );
    // a class of the class path that is not deployed
    assertEquals( "Service acme.billing.Invoice not found", failure( "generateCode", "acme.billing.Invoice", null, 0, false, false ) );
    // The format argument is an index into the configured formats, and 7 has no format.
    assertEquals( "Config file has no codegen format with id 7.", failure( "generateCode", "BillingHome", null, 7, false, false ) );
    // A uri with no saved result gives 404.
    assertEquals( Collections.singleton( "HTTP 404" ), download( "uri=0000" ).keySet() );
    // A uri with a parent-folder step gives 500 and no zip.
    assertEquals( Collections.singleton( "HTTP 500" ), download( "uri=../WEB-INF/web" ).keySet() );
  }
}
