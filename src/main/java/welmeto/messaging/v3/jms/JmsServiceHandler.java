/*
 * Builds a JMS-backed destination from the "jms" table in a destination's properties. initialize
 * reads session, acknowledgement, delivery and priority settings, picks a message factory, creates
 * a JNDI context, and looks up both the connection factory and a Queue or Topic. The looked-up
 * destination is wrapped in a QueueDestination or TopicDestination that receives this handler and
 * reads its settings through the getters. Publish, poll, subscribe and unsubscribe calls are
 * forwarded to that wrapper, so initialize has to succeed first.
 */
package welmeto.messaging.v3.jms;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import welmeto.messaging.v3.Subscriber;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

public class JmsServiceHandler implements IServiceHandler
{
  private ConnectionFactory connectionFactory;
  private boolean transactionMode = false;
  /**
   * Defaults kept when the matching property is absent: automatic acknowledgement, non-persistent
   * delivery and priority 4.
   */
  private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
  private String deliveryMode = "NON_PERSISTENT";
  private int messagePriority = 4;
  private IJmsMessageFactory messageFactory = null;
  private AbstractJmsDestination destination = null;
  private Context jndiContext;

  /**
   * Reads the principal from the JNDI context environment. Returns null when the entry is absent
   * or the environment cannot be read.
   */
  public String getUsername()
  {
    try
    {
      return (String)jndiContext.getEnvironment().get( Context.SECURITY_PRINCIPAL );
    }
    catch( NamingException e )
    {
    }

    return null;
  }

  /**
   * Same as getUsername, but for the credentials entry of the JNDI environment.
   */
  public String getPassword()
  {
    try
    {
      return (String)jndiContext.getEnvironment().get( Context.SECURITY_CREDENTIALS );
    }
    catch( NamingException e )
    {
    }

    return null;
  }

  public void initialize( IDestination destination ) throws Exception
  {
    Hashtable properties = destination.getProperties();
    Hashtable jmsProperties = (Hashtable)properties.get( "jms" );

    if( !JmsPropertiesValid( jmsProperties ) )
    {
      String error = "Invalid JMS properties configuration for the destination " + destination.getName();

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      throw new Exception( error );
    }

    // Boolean.parseBoolean returns false for null, so a missing "transacted-sessions" means
    // non-transacted sessions.
    transactionMode = Boolean.parseBoolean( destination.getProperty( "jms/transacted-sessions" ) );
    if( null != destination.getProperty( "jms/acknowledge-mode" ) )
      acknowledgeMode = getAcknowledgeMode( destination.getProperty( "jms/acknowledge-mode" ) );

    if( null != destination.getProperty( "jms/delivery-mode" ) )
      deliveryMode = destination.getProperty( "jms/delivery-mode" );

    if( null != destination.getProperty( "jms/message-priority" ) )
      messagePriority = Integer.parseInt( destination.getProperty( "jms/message-priority" ) );

    String handlerName = destination.getProperty( "jms/message-factory" );
    
    // Creation follows the same rule as elsewhere: a registry-mapped class name, with failures
    // logged. The JmsObjectMessageFactory fallback below covers both a blank name and a failed
    // creation.
    if( handlerName != null && handlerName.trim().length() > 0 )
    {
      handlerName = ServiceRegistry.getMapping( handlerName );

      try
      {
        messageFactory = (IJmsMessageFactory)ObjectFactories.createServiceObject( handlerName );
      }
      catch( NoClassDefFoundError e ) 
      {
        String errorMessage = "Unable to create JMS message factory. Make sure jms.jar is available in the classpath";

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, errorMessage );
      }
      catch( Throwable t )
      {
        String error = "unable to create message handler object - " + handlerName;

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, error );

        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, error, t );
      }
    }

    if( messageFactory == null )
      messageFactory = new JmsObjectMessageFactory();

    Object initialContextProps = jmsProperties.get( "initial-context-environment" );

    // A String value means the default InitialContext is used. A non-blank string is then looked
    // up inside it, and the resulting sub-context replaces it. Any other value is read as a table
    // of name/value entries.
    if( initialContextProps instanceof String )
    {
      jndiContext = new InitialContext();

      if( ( (String)initialContextProps ).trim().length() != 0 )
        jndiContext = (Context)jndiContext.lookup( (String)initialContextProps );
    }
    else
    {
      Hashtable props = processInitialContextProps( initialContextProps );
      jndiContext = new InitialContext( props );
    }

    // Both JNDI names are present because JmsPropertiesValid checked them. A lookup result that is
    // neither a Queue nor a Topic leaves destination null.
    try
    {
      // try to lookup connection factory
      connectionFactory = (ConnectionFactory)jndiContext.lookup( destination.getProperty( "jms/connection-factory" ) );
      // try to lookup JMS queue or topic
      Destination jmsDestination = (Destination)jndiContext.lookup( destination.getProperty( "jms/destination-jndi-name" ) );

      if( jmsDestination instanceof Queue )
        this.destination = new QueueDestination( this, (Queue)jmsDestination );
      else
      if( jmsDestination instanceof Topic )
        this.destination = new TopicDestination( this, (Topic)jmsDestination );
    }
    catch( JMSException e )
    {     
      // A JMSException is replaced by its provider-specific linked exception when there is one, so
      // the caller sees the underlying cause.
      Exception linkedEx = e.getLinkedException();

      if( linkedEx != null )
      {
        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, "Error initialize JMS Service Handler", linkedEx );

        throw linkedEx;
      }

      throw e;
    }
  }

  public void processMessage( V3Message message )
  {
  }

  public void addMessage( Hashtable properties, Object message )
  {
    destination.addMessage( properties, message );
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    return destination.getMessages( subscriber );
  }

  public void handleSubscribe( Subscriber subscriber, CommandMessage message )
  {
    destination.addSubscriber( subscriber );
  }

  public void handleUnsubscribe( Subscriber subscriber, CommandMessage message )
  {
    Log.log( ILoggingConstants.INFO, "IN SERVICE HANDLER. DESTINATION IS " + destination );

    if( destination == null )
    {
      Log.log( ILoggingConstants.INFO, "DESTINATION IS NULL. CANNOT REMOVE SUBSCRIBER" );

      return;
    }

    destination.removeSubscriber( subscriber );
  }

  /**
   * Matching is exact and case-sensitive. For example, "auto_acknowledge" is logged as unknown and
   * still yields AUTO_ACKNOWLEDGE.
   */
  protected int getAcknowledgeMode( String mode )
  {
    if( mode.equals( "SESSION_TRANSACTED" ) )
      return Session.SESSION_TRANSACTED;
    else
    if( mode.equals( "AUTO_ACKNOWLEDGE" ) )
      return Session.AUTO_ACKNOWLEDGE;
    else
    if( mode.equals( "CLIENT_ACKNOWLEDGE" ) )
      return Session.CLIENT_ACKNOWLEDGE;
    else
    if( mode.equals( "DUPS_OK_ACKNOWLEDGE" ) )
      return Session.DUPS_OK_ACKNOWLEDGE;

    if( Log.isLogging( ILoggingConstants.ERROR ) )
      Log.log( ILoggingConstants.ERROR, "Unknown acknowledge mode. Set default mode: AUTO_ACKNOWLEDGE" );
      
    return Session.AUTO_ACKNOWLEDGE;
  }

  /**
   * All three keys are required. Their values are only read later, during context creation and the
   * JNDI lookups.
   */
  private boolean JmsPropertiesValid( Hashtable jmsProperties )
  {
    return jmsProperties != null &&
      jmsProperties.containsKey( "initial-context-environment" ) &&
      jmsProperties.containsKey( "connection-factory" ) &&
      jmsProperties.containsKey( "destination-jndi-name" );
  }

  public boolean getTransactionMode()
  {
    return transactionMode;
  }

  public int getAcknowledgeMode()
  {
    return acknowledgeMode;
  }

  public int getMessagePriority()
  {
    return messagePriority;
  }

  public String getDeliveryMode()
  {
    return deliveryMode;
  }

  public IJmsMessageFactory getMessageFactory()
  {
    return messageFactory;
  }

  public ConnectionFactory getConnectionFactory()
  {
    return connectionFactory;
  }

  /**
   * Expects a table whose "property" entry is one name/value table or an ArrayList of them. For
   * example, [{name: a, value: b}] becomes {a: b}. Any other shape yields an empty environment.
   */
  protected Hashtable processInitialContextProps( Object props )
  {
    Hashtable contextProps = new Hashtable();
    props = ((Hashtable)props).get("property");
    if (props instanceof ArrayList )
    {
      Iterator it = ((ArrayList)props).iterator();
      while(it.hasNext())
      {
        Hashtable table = (Hashtable)it.next();
        getNameValue(contextProps, table);
      }
    }
    else if( props instanceof Hashtable )
    {
      getNameValue(contextProps, (Hashtable)props);
    }

    return contextProps;
  }

  /**
   * Hashtable.put throws NullPointerException when either the name or the value is missing from
   * the entry.
   */
  private void getNameValue(Hashtable target, Hashtable source)
  {
    String name = (String)source.get("name");
    String value = (String)source.get("value");
    target.put(name,value);
  }

  public Context getJndiContext()
  {
    return jndiContext;
  }

}
