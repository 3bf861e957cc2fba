/*
 * Runs CommandLineCodeGen as a separate Java process in the web application's folder and checks
 * what it writes and prints. The static block deploys InvoiceService when the class loads, before
 * the class rule starts the server. run builds the command from the test's own Java home and class
 * path and appends the program arguments. It passes on the JNDI properties that ConsoleServer sets
 * when it starts, since a child process does not share this JVM's system properties.
 */
package welmeto.management.codegen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.Context;

import org.junit.ClassRule;
import org.junit.Test;

import com.example.shop.InvoiceService;
import welmeto.management.ConsoleServer;
import welmeto.util.StreamReader;

/**
 * The command-line code generator, run as a program in the web application's folder on a class
 * deployed there.
 */
public class CommandLineCodeGenTest
{
  @ClassRule
  public static ConsoleServer console = new ConsoleServer();

  static
  {
    console.deploy( InvoiceService.class );
  }

  /**
   * What the program prints.
   */
  private static String run( String... args ) throws Exception
  {
    // The JNDI values are read when run is called, after ConsoleServer.start has set them.
    String[] command = { new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp", System.getProperty( "java.class.path" ),
                         "-D" + Context.INITIAL_CONTEXT_FACTORY + "=" + System.getProperty( Context.INITIAL_CONTEXT_FACTORY ),
                         "-D" + Context.PROVIDER_URL + "=" + System.getProperty( Context.PROVIDER_URL ),
                         "-Dwelmeto.amazon.metadata.url=http://127.0.0.1:9", CommandLineCodeGen.class.getName() };
    // The program arguments go after the class name, so CommandLineCodeGen receives them as its
    // own arguments.
    String[] line = new String[ command.length + args.length ];
    System.arraycopy( command, 0, line, 0, command.length );
    System.arraycopy( args, 0, line, command.length, args.length );

    // Error output is merged into standard output, so error messages are part of the returned
    // text.
    Process process = new ProcessBuilder( line ).directory( console.folder ).redirectErrorStream( true ).start();
    // The output is read fully before waitFor, so the child cannot block on a full output pipe.
    String output = new String( StreamReader.readStream( process.getInputStream() ), StandardCharsets.UTF_8 );
    process.waitFor();
    return output;
  }

  @Test
  public void writesTheCodeOfAServiceToTheOutputFolder() throws Exception
  {
    File output = new File( console.folder, "generated" );
    // Type 0 is the first format, "0 - ActionScript 3" in the listing checked below.
    String printed = run( InvoiceService.class.getName(), "-type", "0", "-output", output.getPath() );

    // The proxy is placed in folders that follow the class's package.
    File proxy = new File( output, "com/example/shop/InvoiceService.as" );
    // The printed text is the assertion message, so a failure shows what the program said.
    assertTrue( printed, proxy.isFile() );
    assertTrue( new String( Files.readAllBytes( proxy.toPath() ), StandardCharsets.UTF_8 ).contains( "remoteObject.endpoint = \"welmeto.wo\";" ) );
  }

  @Test
  public void refusesATypeOutOfRangeAndListsTheFormats() throws Exception
  {
    // 9 is outside the listed formats, so the program prints an error followed by the list.
    String printed = run( "BillingHome", "-type", "9" );

    assertTrue( printed, printed.startsWith( "ERROR: Invalid codegen type value." ) );
    assertTrue( printed, printed.contains( "0 - ActionScript 3" ) );
  }
}
