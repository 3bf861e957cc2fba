/*
 * Turns a camel-case method name and its argument list into SQL command options. getTokens splits
 * the name into words, and analyze turns keywords into flags and the other words into "field =
 * :field" conditions, taking arguments in order.
 */
package welmeto.data.management;

import java.util.ArrayList;
import java.util.Vector;

import welmeto.activation.ActivationMonitor;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

@ActivationMonitor( activationMode = "session" )
public class DynamicMethod
{
  /**
   * Keywords, compared in lower case; any other word is treated as part of a field name.
   */
  static ArrayList<String> Tokens;
  public SqlCommandOptions CommandOptions = new SqlCommandOptions();

  static
  {
    Tokens = new ArrayList<String>();

    Tokens.add( "and" );
    Tokens.add( "or" );
    Tokens.add( "find" );
    Tokens.add( "create" );
    Tokens.add( "by" );
    Tokens.add( "init" );
    Tokens.add( "initialize" );
  }

  public DynamicMethod( String method, ArrayList args )
  {
    analyze( method, args );
  }

  /**
   * Example: "findByNameAndAge" with args [x, y] gives tokens [find, by, Name, and, Age]. "find"
   * drops "by", so Conditions becomes "Name = :Name and Age = :Age" with Name bound to x and Age
   * bound to y.
   */
  private void analyze( String method, ArrayList args )
  {
    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Parsing method - " + method );

    Vector tokens = getTokens( method );
    StringBuilder conditions = new StringBuilder();
    int argumentIndex = 0;

    while( tokens.size() > 0 )
    {
      String token = (String) tokens.firstElement();
      tokens.remove( 0 );

      if( token.equals( "initialize" ) )
      {
        CommandOptions.InitializeIfNotFound = true;
        // Each of find, create, init and initialize also drops the next token, which is expected
        // to be "by". Removing from an empty Vector throws when the keyword is last.
        tokens.remove( 0 );
        continue;
      }

      if( token.equals( "init" ) )
      {
        CommandOptions.InitializeIfNotFound = true;
        tokens.remove( 0 );
        continue;
      }

      if( token.equals( "find" ) )
      {
        tokens.remove( 0 );
        continue;
      }

      if( token.equals( "create" ) )
      {
        CommandOptions.CreateIfNotFound = true;
        tokens.remove( 0 );
        continue;
      }

      if( token.equals( "and" ) )
      {
        conditions.append( " and " );
        continue;
      }

      if( token.equals( "or" ) )
      {
        conditions.append( " or " );
        continue;
      }

      conditions.append( token ).append( " = :" ).append( token );
      // Arguments are taken one per field word in order. Fewer args than field words makes get
      // throw IndexOutOfBoundsException.
      CommandOptions.Fields.put( token, args.get( argumentIndex++ ) );
    }

    CommandOptions.Conditions = conditions.toString();
  }

  /**
   * A word ends before any character equal to its own upper case, so digits and underscores also
   * start a new word. An empty name makes charAt throw.
   */
  private Vector getTokens( String dynamicMethod )
  {
    Vector<String> tokens = new Vector<String>();
    int charIndex = 0;
    String buffer = "";
    char symbol;
    Vector<String> unknownTokens = new Vector<String>();
    boolean lastChar;
    boolean isKnownToken;

    while( true )
    {
      symbol = dynamicMethod.charAt( charIndex );
      lastChar = charIndex == dynamicMethod.length() - 1;

      if( ( symbol == Character.toUpperCase( symbol ) && buffer.length() > 0 ) || lastChar )
      {
        if( lastChar )
          buffer += symbol;

        isKnownToken = Tokens.contains( buffer.toLowerCase() );

        // Unknown words are held back and joined, so "FirstName" in "findByFirstNameAndAge" stays
        // one token.
        if( !isKnownToken && !lastChar )
          unknownTokens.add( buffer );
        else
        {
          if( unknownTokens.size() > 0 )
          {
            StringBuilder previousToken = new StringBuilder();
            while( unknownTokens.size() > 0 )
            {
              previousToken.append( unknownTokens.firstElement() );
              unknownTokens.remove( 0 );
            }

            // When a keyword ends the run, the joined words become their own token; at the end of
            // the name they are joined onto the last word instead.
            if( isKnownToken )
              tokens.add( previousToken.toString() );
            else
            {
              previousToken.append( buffer );
              buffer = previousToken.toString();
            }
          }

          if( isKnownToken )
            tokens.add( buffer.toLowerCase() );
          else
            tokens.add( buffer );
        }

        buffer = "";
      }

      if( lastChar )
        break;

      buffer += symbol;
      charIndex++;
    }

    return tokens;
  }
}
