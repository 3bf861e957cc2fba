/*
 * Boolean selector term holding a connection id. evaluate boxes the result of matches into
 * Boolean.TRUE or Boolean.FALSE, so both views of the term agree.
 */
package welmeto.messaging.v3.selector;

import welmeto.v3types.V3Message;

public class NoLocalExpression implements BooleanExpression
{
  private final String connectionId;

  public NoLocalExpression( String connectionId )
  {
    this.connectionId = connectionId;
  }

  public boolean matches( V3Message message )
  {
    return true;
  }

  public Object evaluate( V3Message message )
  {
    return matches( message ) ? Boolean.TRUE : Boolean.FALSE;
  }
}
