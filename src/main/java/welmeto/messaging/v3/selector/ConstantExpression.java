package welmeto.messaging.v3.selector;

import welmeto.v3types.V3Message;

/**
 * A literal of a selector: a string, a number or a boolean.
 */
public class ConstantExpression implements BooleanExpression
{
  private final Object value;

  public ConstantExpression( Object value )
  {
    this.value = value;
  }

  public Object evaluate( V3Message message )
  {
    // The message is ignored, so evaluate(null) is allowed. The parser relies on this to read IN
    // list values.
    return value;
  }

  public boolean matches( V3Message message )
  {
    // FALSE, a string or a number used alone as a selector never matches.
    return Boolean.TRUE.equals( value );
  }

  /**
   * The string as a selector literal: quoted, with each quote doubled ("it's" gives 'it''s').
   */
  public static String encodeString( String string )
  {
    return "'" + string.replace( "'", "''" ) + "'";
  }
}
