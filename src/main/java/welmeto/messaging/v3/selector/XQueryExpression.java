/*
 * Boolean selector term built from an XPath string; toString renders it as XQUERY followed by the
 * encoded string.
 */
package welmeto.messaging.v3.selector;

import welmeto.v3types.V3Message;

public final class XQueryExpression implements BooleanExpression
{
  private final String xpath;

  XQueryExpression( String xpath )
  {
    this.xpath = xpath;
  }

  public Object evaluate( V3Message message )
  {
    return Boolean.FALSE;
  }

  public String toString()
  {
    return "XQUERY " + ConstantExpression.encodeString( xpath );
  }

  public boolean matches( V3Message message )
  {
    Object object = evaluate( message );
    // A match needs evaluate to return Boolean.TRUE; null or any other result gives false.
    return object != null && object == Boolean.TRUE;
  }
}
