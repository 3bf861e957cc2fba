/*
 * Checks SelectorParser.parse, and matches on the parsed selector, against AsyncMessages whose
 * headers come from name/value pairs. The tests cover operator precedence and arithmetic, LIKE
 * with wildcards and ESCAPE, IN and BETWEEN with their NOT forms, the unknown value of a missing
 * header, and selectors that parse must reject with InvalidSelectorException.
 */
package welmeto.messaging.v3.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

import welmeto.v3types.AsyncMessage;

public class SelectorParserTest
{
  /**
   * The arguments alternate header name and value. An odd count would index past the end of the
   * array.
   */
  private static AsyncMessage message( Object... headers )
  {
    AsyncMessage message = new AsyncMessage();
    message.headers = new Hashtable();

    for( int i = 0; i < headers.length; i += 2 )
      message.headers.put( headers[ i ], headers[ i + 1 ] );

    return message;
  }

  private static boolean matches( String selector, AsyncMessage message ) throws InvalidSelectorException
  {
    return SelectorParser.parse( selector ).matches( message );
  }

  @Test
  public void precedence() throws Exception
  {
    AsyncMessage message = message( "a", 1L, "b", 0L, "c", 0L, "x", 1L );

    // With a=1, b=0, c=0, AND binds tighter than OR: the first selector is a=1 OR (b=2 AND c=3),
    // which is true. With the parentheses it becomes (true) AND c=3, which is false.
    assertEquals( true, matches( "a = 1 OR b = 2 AND c = 3", message ) );
    assertEquals( false, matches( "(a = 1 OR b = 2) AND c = 3", message ) );
    // NOT applies only to b = 1, giving NOT false AND c = 0, which is true.
    assertEquals( true, matches( "NOT b = 1 AND c = 0", message ) );
    // With x=1: 1+2*3=7, (1+2)*3=9 and -1 = 0-1, so unary minus and the multiplication order both
    // hold.
    assertEquals( true, matches( "x + 2 * 3 = 7 AND (x + 2) * 3 = 9 AND -x = 0 - 1", message ) );
    // Division is not integer division: 1 / 2 gives 0.5.
    assertEquals( true, matches( "x / 2 = 0.5", message ) );
  }

  @Test
  public void likeInBetween() throws Exception
  {
    assertEquals( true, matches( "name LIKE 'ab%' AND name LIKE '_bc'", message( "name", "abc" ) ) );
    // % matches any run of characters and _ exactly one, and the pattern must match from the first
    // character, so "xabc" fails 'ab%'.
    assertEquals( false, matches( "name LIKE 'ab%'", message( "name", "xabc" ) ) );
    // '!' escapes the following '_', so it matches only a literal underscore: "a_b" passes and
    // "axb" fails.
    assertEquals( true, matches( "code LIKE 'a!_%' ESCAPE '!'", message( "code", "a_b" ) ) );
    assertEquals( false, matches( "code LIKE 'a!_%' ESCAPE '!'", message( "code", "axb" ) ) );
    // '.' is literal and not a wildcard: "ab" does not match 'a.%', so NOT LIKE is true.
    assertEquals( true, matches( "code NOT LIKE 'a.%'", message( "code", "ab" ) ) );

    assertEquals( true, matches( "color IN ('red', 'blue')", message( "color", "blue" ) ) );
    assertEquals( false, matches( "color NOT IN ('red', 'blue')", message( "color", "red" ) ) );

    // Both bounds are inclusive, so the Integer 4 matches. The double 4.5 lies above the upper
    // bound.
    assertEquals( true, matches( "n BETWEEN 2 AND 4", message( "n", 4 ) ) );
    assertEquals( false, matches( "n BETWEEN 2 AND 4", message( "n", 4.5 ) ) );
    assertEquals( true, matches( "n NOT BETWEEN 2 AND 4", message( "n", 1L ) ) );
  }

  @Test
  public void missingHeaderIsUnknown() throws Exception
  {
    AsyncMessage message = message( "s", "it's", "d", 5.0 );

    // A missing header IS NULL. A comparison with it is unknown: it is false on its own, stays
    // unknown under NOT, and OR with a true operand gives true. A doubled quote stands for one
    // quote inside a string.
    assertEquals( true, matches( "missing IS NULL AND s IS NOT NULL", message ) );
    assertEquals( false, matches( "missing = 1", message ) );
    assertEquals( false, matches( "NOT missing = 1", message ) );
    assertEquals( true, matches( "missing = 1 OR s = 'it''s'", message ) );
    // The double 5.0 compares equal to the integer literal 5.
    assertEquals( true, matches( "d = 5 AND s <> 'x' AND d >= 5 AND TRUE", message ) );
  }

  @Test
  public void invalidSelectors()
  {
    // Each selector must throw. fail names the selector that was wrongly accepted.
    for( String selector : new String[] { "a =", "a LIKE 5", "a NOT 1", "(a = 1", "a = 'open", "a = 1 b", "a # 1" } )
      try
      {
        SelectorParser.parse( selector );
        fail( selector );
      }
      catch( InvalidSelectorException expected )
      {
      }
  }
}
