/*
 * Looks up a named property on a V3Message for selector evaluation. A fixed table maps four JMS
 * header names to small accessors that read fields of the message directly. The constructor
 * resolves the name against this table once; evaluate then uses that accessor or, for any other
 * name, the message's headers map. Equality and hash depend only on the name, so two instances for
 * the same property are interchangeable.
 */
package welmeto.messaging.v3.selector;

import java.util.HashMap;
import java.util.Map;

import welmeto.v3types.V3Message;

public class PropertyExpression implements Expression
{
  /**
   * Filled once in the static block and only read afterward.
   */
  private static final Map<String, SubExpression> JMS_PROPERTY_EXPRESSIONS = new HashMap<String, SubExpression>();

  static
  {
    JMS_PROPERTY_EXPRESSIONS.put( "JMSDestination", new SubExpression()
    {
      public Object evaluate( V3Message message )
      {
        String dest = message.destination;
        if( dest == null )
          return null;
        else
          return dest.toString();
      }
    } );

    JMS_PROPERTY_EXPRESSIONS.put( "JMSMessageID", new SubExpression()
    {
      public Object evaluate( V3Message message )
      {
        return message.messageId;
      }
    } );

    JMS_PROPERTY_EXPRESSIONS.put( "JMSTimestamp", new SubExpression()
    {
      public Object evaluate( V3Message message )
      {
        return message.timestamp;
      }
    } );

    JMS_PROPERTY_EXPRESSIONS.put( "JMSCorrelationID", new SubExpression()
    {
      public Object evaluate( V3Message message )
      {
        return message.correlationId;
      }
    } );
  }

  private final String name;
  private final SubExpression jmsPropertyExpression;

  public PropertyExpression( String name )
  {
    this.name = name;
    // Null for names outside the table, which sends evaluate to the headers map instead.
    jmsPropertyExpression = JMS_PROPERTY_EXPRESSIONS.get( name );
  }

  public Object evaluate( V3Message message )
  {
    if( jmsPropertyExpression != null )
      return jmsPropertyExpression.evaluate( message );

    return message.headers.get( name );
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public boolean equals( Object o )
  {
    if( o != null && getClass().equals( o.getClass() ) )
      return name.equals( ( (PropertyExpression) o ).name );

    return false;
  }

  interface SubExpression
  {
    Object evaluate( V3Message message );
  }
}
