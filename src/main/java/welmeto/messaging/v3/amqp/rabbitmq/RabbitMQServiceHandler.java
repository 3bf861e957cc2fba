/*
 * Builds a RabbitMQ-backed destination from the "rabbitmq" table in a destination's properties.
 * initialize picks a serializer and message factory, configures a ConnectionFactory from either a
 * URI or separate host, port, vhost and credentials, and builds one AMQP.BasicProperties from
 * priority, delivery mode and the serializer's content type. It then creates an
 * ExchangeDestination when an exchange name is set, or a QueueDestination when only a queue name
 * is set, passing itself so that object can read these settings through the getters. Subscribe,
 * unsubscribe, publish and poll calls are forwarded to that destination, so initialize has to run
 * first.
 */
package welmeto.messaging.v3.amqp.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.messaging.v3.Subscriber;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.util.io.ISerializer;
import welmeto.util.io.Serializer;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

public class RabbitMQServiceHandler implements IServiceHandler
{
  /**
   * Standard AMQP port, used in place of a "port" value that does not parse as an integer.
   */
  public static final int DEFAULT_PORT = 5672;
  /**
   * Fallback exchange type, used when "exchange-type" is missing or is not one of the four names
   * accepted by checkExchangeType.
   */
  public static final String DEFAULT_EXCHANGE_TYPE = "topic";

  private ConnectionFactory connectionFactory;
  private AMQP.BasicProperties basicProperties;
  private AbstractDestination destination;
  private IMessageFactory messageFactory;
  private ISerializer serializer;

  /**
   * Stays true unless "auto-ack" is present and non-empty; Boolean.parseBoolean treats anything
   * other than "true" (any case) as false, so "yes" turns acknowledgement off.
   */
  private boolean autoAck = true;

  private String exchangeName;
  private String exchangeType;
  private String routingKey;

  /**
   * A table holding only connection settings fails this check because it needs at least an
   * "exchange" or a "queue" entry; initialize then logs and throws.
   */
  private boolean checkProperties( Hashtable rabbitmqProperties )
  {
    return rabbitmqProperties != null &&
           ( rabbitmqProperties.containsKey( "exchange" ) || rabbitmqProperties.containsKey( "queue" ) );
  }

  @Override
  public void initialize( IDestination destination ) throws Exception
  {
    Hashtable properties = destination.getProperties();
    // The "rabbitmq" entry must itself be a Hashtable; its nested "queue" and "exchange" entries
    // are also read as Hashtables below.
    Hashtable rabbitmqProperties = (Hashtable)properties.get( "rabbitmq" );

    if( !checkProperties( rabbitmqProperties ) )
    {
      String error = "Invalid RabbitMQ properties configuration for the destination " + destination.getName();

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      throw new Exception( error );
    }

    // createObject returns null both for a missing or blank class name and for a class that cannot
    // be created, so either case falls back to the default Serializer.
    serializer = (ISerializer)createObject( (String)rabbitmqProperties.get( "serializer" ) );

    if( serializer == null )
      serializer = new Serializer();

    // Same fallback rule as the serializer: no name, or a failed creation, gives a
    // DefaultMessageFactory.
    messageFactory = (IMessageFactory)createObject( (String)rabbitmqProperties.get( "message-factory" ) );

    if( messageFactory == null )
      messageFactory = new DefaultMessageFactory();

    String property = (String)rabbitmqProperties.get( "auto-ack" );

    if( property != null && !"".equals( property ) )
      autoAck = Boolean.parseBoolean( property );

    connectionFactory = new ConnectionFactory();

    // A "uri" entry takes precedence: when it is present, host, port, vhost, user and password are
    // not read at all. Any exception from setUri propagates out of initialize.
    if( rabbitmqProperties.containsKey( "uri" ) )
    {
      property = (String)rabbitmqProperties.get( "uri" );

      connectionFactory.setUri( property );
    }
    else
    {
      // Each connection setting below is applied only when it is non-empty, so a missing value
      // leaves the ConnectionFactory's own default in place.
      property = (String)rabbitmqProperties.get( "host" );

      if( property != null && !"".equals( property ) )
        connectionFactory.setHost( property );

      if( rabbitmqProperties.containsKey( "port" ) )
      {
        int port;

        try
        {
          // A value such as "abc" raises NumberFormatException and is replaced by DEFAULT_PORT. A
          // missing "port" key skips setPort entirely.
          port = Integer.parseInt( (String)rabbitmqProperties.get( "port" ) );
        }
        catch( NumberFormatException e )
        {
          String info = "Unable to parse port value for RabbitMQ connection. Using default port: " + DEFAULT_PORT;

          if( Log.isLogging( ILoggingConstants.INFO ) )
            Log.log( ILoggingConstants.INFO, info );

          port = DEFAULT_PORT;
        }

        connectionFactory.setPort( port );
      }

      property = (String)rabbitmqProperties.get( "vhost" );

      if( property != null && !"".equals( property ) )
        connectionFactory.setVirtualHost( property );

      property = (String)rabbitmqProperties.get( "user" );

      if( property != null && !"".equals( property ) )
        connectionFactory.setUsername( property );

      property = (String)rabbitmqProperties.get( "password" );

      if( property != null && !"".equals( property ) )
        connectionFactory.setPassword( property );
    }

    // The builder collects the message properties once; the result is kept in basicProperties and
    // exposed through getBasicProperties.
    AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();

    if( rabbitmqProperties.containsKey( "message-priority" ) )
    {
      try
      {
        int priority = Integer.parseInt( (String)rabbitmqProperties.get( "message-priority" ) );

        // Only 0 through 9 is accepted. For example, "12" is logged and ignored, leaving priority
        // unset on the built properties.
        if( priority >= 0 && priority <= 9 )
          builder.priority( priority );
        else if( Log.isLogging( ILoggingConstants.ERROR ) )
        {
          Log.log( ILoggingConstants.ERROR, "Illegal value of message priority for RabbitMQ destination " +
                                            destination.getName() + ". Ignoring property." );
        }
      }
      catch( NumberFormatException e )
      {
        String info = "Unable to parse message priority value for RabbitMQ destination " + destination.getName() + ". Ignoring parameter.";

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, info );
      }
    }

    // "PERSISTENT" maps to delivery mode 2. Any other non-empty text, including lowercase
    // "persistent", maps to 1.
    property = (String)rabbitmqProperties.get( "delivery-mode" );

    if( property != null && !"".equals( property ) )
      builder.deliveryMode( parseDeliveryMode( property));

    // The content type is taken from whichever serializer was chosen above, so it always matches
    // how bodies are encoded.
    builder.contentType( serializer.getContentType() );

    basicProperties = builder.build();

    // queueName stays null unless a "queue" table with a "name" is given. If neither an exchange
    // name nor a queue name ends up set, no destination object is created.
    String queueName = null;

    if( rabbitmqProperties.containsKey( "queue" ) )
    {
      Hashtable queueProperties = (Hashtable)rabbitmqProperties.get( "queue" );
      queueName = (String)queueProperties.get( "name" );
    }

    if( rabbitmqProperties.containsKey( "exchange" ) )
    {
      Hashtable exchangeParameters = (Hashtable)rabbitmqProperties.get( "exchange" );

      exchangeName = (String)exchangeParameters.get( "name" );
      // A missing "exchange-type" is null, which fails checkExchangeType and is replaced by
      // "topic" after the info log.
      exchangeType = (String)exchangeParameters.get( "exchange-type" );

      if( !checkExchangeType( exchangeType ) )
      {
        if( Log.isLogging( ILoggingConstants.INFO ) )
          Log.log( ILoggingConstants.INFO, "Illegal exchange type. Can be 'direct', 'headers', 'topic', 'fanout'. " +
                                           "Default value accepted: " + DEFAULT_EXCHANGE_TYPE );

        exchangeType = DEFAULT_EXCHANGE_TYPE;
      }

      routingKey = (String)exchangeParameters.get( "routing-key" );

      // A missing routing key becomes the empty string, so the exchange getters return null only
      // when no "exchange" table exists.
      if( routingKey == null )
        routingKey = "";
    }

    // ExchangeDestination will support both exchanges and queues.

    if( exchangeName != null )
      this.destination = new ExchangeDestination( this, queueName );
    else if( queueName != null )
      this.destination = new QueueDestination( this, queueName );
  }

  /**
   * Returns the AMQP delivery-mode codes: 2 for persistent and 1 for non-persistent.
   */
  private Integer parseDeliveryMode( String deliveryMode )
  {
    if( "PERSISTENT".equals( deliveryMode ) )
      return 2;
    else // by default the delivery mode is not persistent if it cannot be recognized
      return 1;
  }

  /**
   * The comparison is exact and case-sensitive, so "Topic" is rejected and falls back to the
   * default.
   */
  private boolean checkExchangeType( String exchangeType )
  {
    return "direct".equals( exchangeType ) || "headers".equals( exchangeType ) ||
           "topic".equals( exchangeType ) || "fanout".equals( exchangeType );
  }

  @Override
  public void handleSubscribe( Subscriber subscriber, CommandMessage message )
  {
    destination.addSubscriber( subscriber );
  }

  @Override
  public void handleUnsubscribe( Subscriber subscriber, CommandMessage message )
  {
    // Logs the current destination at INFO before the null check, so the log shows the state even
    // when removal is skipped.
    Log.log( ILoggingConstants.INFO, "IN SERVICE HANDLER. DESTINATION IS " + destination );

    // destination is null when initialize found neither an exchange name nor a queue name; in that
    // case there is nothing to remove from.
    if( destination == null )
    {
      Log.log( ILoggingConstants.INFO, "DESTINATION IS NULL. CANNOT REMOVE SUBSCRIBER" );
      
      return;
    }

    destination.removeSubscriber( subscriber );
  }

  @Override
  public ArrayList getMessages( Subscriber subscriber )
  {
    return destination.getMessages( subscriber );
  }

  @Override
  public void addMessage( Hashtable properties, Object message )
  {
    destination.addMessage( properties, message );
  }

  /**
   * These getters return what initialize stored. Before initialize runs they return null, except
   * isAutoAck, which returns true.
   */
  public ConnectionFactory getConnectionFactory()
  {
    return connectionFactory;
  }

  public AMQP.BasicProperties getBasicProperties()
  {
    return basicProperties;
  }

  public ISerializer getSerializer()
  {
    return serializer;
  }

  public boolean isAutoAck()
  {
    return autoAck;
  }

  public String getExchangeName()
  {
    return exchangeName;
  }

  public String getExchangeType()
  {
    return exchangeType;
  }

  public String getRoutingKey()
  {
    return routingKey;
  }

  public IMessageFactory getMessageFactory()
  {
    return messageFactory;
  }

  /**
   * Maps the configured name through ServiceRegistry before creating the object. Any Throwable,
   * including NoClassDefFoundError, is logged and turned into a null result, which callers replace
   * with a default.
   */
  private static Object createObject( String className )
  {
    Object object = null;

    if( className != null && className.trim().length() > 0 )
    {
      className = ServiceRegistry.getMapping( className );

      try
      {
        object = ObjectFactories.createServiceObject( className );
      }
      catch( NoClassDefFoundError e )
      {
        String errorMessage = "Cannot find class for " + className;

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, errorMessage );
      }
      catch( Throwable t )
      {
        String error = "Unable to create object - " + className;

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, error );

        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, error, t );
      }
    }

    return object;
  }
}
