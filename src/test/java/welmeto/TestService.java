/*
 * Service that the servlet tests call through the gateway. repeat and numbers build values from
 * their arguments, count increments a per-instance counter that shows how long an activation mode
 * keeps an instance, and fail always throws.
 */
package welmeto;

import java.util.ArrayList;
import java.util.List;

/**
 * A deployed service for the tests that call the server.
 */
public class TestService
{
  private int calls;

  public String repeat( String text, int count )
  {
    StringBuilder result = new StringBuilder();

    for( int i = 0; i < count; i++ )
      result.append( text );

    return result.toString();
  }

  public List<Integer> numbers( int count )
  {
    List<Integer> numbers = new ArrayList<Integer>();

    for( int i = 0; i < count; i++ )
      numbers.add( i );

    return numbers;
  }

  public int count()
  {
    return ++calls;
  }

  public void fail( String message )
  {
    throw new IllegalStateException( message );
  }
}
