/*
 * Connects a messaging destination to a JMS destination defined as Spring beans. initialize reads
 * bean names from the destination's "jms" properties, builds the message factory and looks up the
 * JmsTemplate, Destination and ConnectionFactory beans in the web application context. It then
 * registers and starts a DefaultMessageListenerContainer that calls onMessage on this handler.
 * Outgoing messages are sent through the template with a per-message time to live. Incoming
 * messages are parsed once, then pushed to IDataPush subscribers or queued in each other
 * subscriber's "subscriber-messages" list, which getMessages drains.
 */
package welmeto.messaging.v3.jms.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.web.context.support.WebApplicationContextUtils;

import welmeto.config.ORBServerConfig;
import welmeto.messaging.v3.IDataPush;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.messaging.v3.jms.IJmsMessageFactory;
import welmeto.messaging.v3.jms.JmsObjectMessageFactory;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.CommandMessage;
import welmeto.v3types.V3Message;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.IServiceHandler;

public class SpringJmsServiceHandler implements IServiceHandler, MessageListener
{
  /**
   * A shared empty list, returned when a subscriber has nothing queued yet.
   */
  private static ArrayList NOMESSAGES = new ArrayList();

  private String messagingDestinationName;
  private String jmsTemplateBeanName;
  private String jmsFactoryBeanName;
  private String destinationBeanName;
  /**
   * Defaults to the TextMessage class name unless "message-type-class" is configured.
   */
  private String messageType = TextMessage.class.getName();
  private ApplicationContext applicationContext;
  private DefaultMessageListenerContainer defaultListener;
  private ConnectionFactory jmsFactoryBean;
  private JmsTemplate jmsTemplateBean;
  private Destination destinationBean;

  private IJmsMessageFactory messageFactory;

  public void initialize( IDestination destination ) throws Exception
  {
    //retrieve messaging destination name
    try
    {
      messagingDestinationName = destination.getName();

      Hashtable destinationProperties = destination.getProperties();

      // The destination must define a "jms" property group. If it is missing, the lookup below
      // fails, is logged and rethrown, leaving the handler unconfigured.
      Hashtable jmsProperties = (Hashtable) destinationProperties.get( "jms" );

      // Each bean name is set only when its key is present. An absent key leaves the name null for
      // the bean lookups below.
      if( jmsProperties.containsKey( "jmsTemplateBeanName" ) )
        jmsTemplateBeanName = destination.getProperty( "jms/jmsTemplateBeanName" );

      if( jmsProperties.containsKey( "jmsFactoryBeanName" ) )
        jmsFactoryBeanName = destination.getProperty( "jms/jmsFactoryBeanName" );

      if( jmsProperties.containsKey( "destinationBeanName" ) )
        destinationBeanName = destination.getProperty( "jms/destinationBeanName" );

      if( jmsProperties.containsKey( "message-type-class" ) )
        messageType = destination.getProperty( "jms/message-type-class" );

      createMessageFactory( destination );

      // If no root web application context is registered, the null result makes the next lookup
      // throw, which is logged and rethrown.
      applicationContext = WebApplicationContextUtils.getWebApplicationContext( ORBServerConfig.getServletContext() );

      jmsTemplateBean = (JmsTemplate) applicationContext.getBean( jmsTemplateBeanName );
      destinationBean = (Destination) applicationContext.getBean( destinationBeanName );
      jmsFactoryBean = (ConnectionFactory) applicationContext.getBean( jmsFactoryBeanName );

      //Create DefaultMessageListenerContainer
      RootBeanDefinition beanDef = new RootBeanDefinition( org.springframework.jms.listener.DefaultMessageListenerContainer.class );
      MutablePropertyValues props = new MutablePropertyValues();
      props.addPropertyValue( "connectionFactory", jmsFactoryBean );
      props.addPropertyValue( "destination", destinationBean );
      props.addPropertyValue( "messageListener", this );
      beanDef.setPropertyValues( props );
      // Register the bean.
      String beanID = UUID.randomUUID().toString();
      // Requires the context to be an AbstractApplicationContext whose bean factory is a
      // DefaultListableBeanFactory. Otherwise the cast fails, is logged and rethrown, and no
      // container is created.
      ConfigurableListableBeanFactory aFactory = ( (AbstractApplicationContext) applicationContext ).getBeanFactory();
      ( (DefaultListableBeanFactory) aFactory ).registerBeanDefinition( beanID, beanDef );
      //Retrieve the defaultListener
      defaultListener = (DefaultMessageListenerContainer) applicationContext.getBean( beanID );
      defaultListener.start();
    }
    catch( Throwable t )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, t );
      // Checked and runtime exceptions are rethrown unchanged. Errors are wrapped in an Exception
      // to fit the declared signature.
      if( t instanceof Exception )
        throw (Exception) t;
      throw new Exception( t );
    }
  }

  private void createMessageFactory( IDestination destination )
  {
    // A non-blank "jms/message-factory" name is mapped through the service registry and
    // instantiated. With no name, or on any failure, JmsObjectMessageFactory is used instead.
    String handlerName = destination.getProperty( "jms/message-factory" );

    if( handlerName != null && handlerName.trim().length() > 0 )
    {
      handlerName = ServiceRegistry.getMapping( handlerName );

      try
      {
        messageFactory = (IJmsMessageFactory) ObjectFactories.createServiceObject( handlerName );
      }
      catch( NoClassDefFoundError error )
      {
        String errorMessage =
                "Unable to create JMS message factory. Make sure jms.jar is available in the classpath";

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
  }

  public void handleSubscribe( Subscriber subscriber, CommandMessage command )
  {
    // plain subscribe
  }

  public void handleUnsubscribe( Subscriber subscriber, CommandMessage command )
  {
    // plain unsubscribe    
  }

  public ArrayList getMessages( Subscriber subscriber )
  {
    // onMessage creates this list on the first delivery, so a subscriber that has received nothing
    // yet gets the shared empty list.
    List messages = (List) subscriber.getProperty( "subscriber-messages" );

    if( messages == null )
      return NOMESSAGES;

    ArrayList result;

    // Filtering and clearing happen under the same lock that onMessage holds when adding. This
    // stops a message from being added between the two steps and then cleared unseen.
    synchronized( messages )
    {
      result = subscriber.filterMessages( messages );
      messages.clear();
    }

    return result;
  }

  public void addMessage( Hashtable publishHeaders, Object object )
  {
    V3Message msg = null;
    if( object instanceof V3Message )
    {
      msg = (V3Message) object;
      object = ( (Object[]) msg.body.body )[ 0 ];
    }
    // Building the message is deferred until the template supplies a session.
    FlexMessageCreator messageCreator = new FlexMessageCreator( publishHeaders, object, messageFactory );
    // The template is shared and its time to live is a mutable setting. Setting it and sending
    // under one lock keeps a concurrent send from using another message's TTL.
    synchronized( jmsTemplateBean )
    {
    try
    {      
      // Non-V3 payloads get a fixed 60*1000 ms, which is one minute. JmsTemplate applies
      // timeToLive only when explicit QoS is enabled on it.
      if(msg!=null)
      	jmsTemplateBean.setTimeToLive(getTimeToLive(msg));
      else
        jmsTemplateBean.setTimeToLive(60*1000);
    }
    catch( JMSException ex )
    {
      //set default
      jmsTemplateBean.setTimeToLive(60*1000);
    }
    jmsTemplateBean.send(destinationBean, messageCreator);
    }
  }

  public void processMessage( V3Message message )
  {
    //post-processing        
  }

  protected long getTimeToLive( V3Message message ) throws JMSException
  {
    // Starts from the message's own timeToLive field, and a non-zero "timeToLive" header overrides
    // it. For example, a field of 30000 and a header of 5000 gives 5000, while a header of 0 keeps
    // 30000. The header value must be a Long for the cast to succeed.
    long ttl = message.timeToLive;
    if( message.headers.containsKey( "timeToLive" ) )
    {
      long messageTTL = ( (Long) message.headers.get( "timeToLive" ) ).longValue();
      if( messageTTL != 0 )
        ttl = messageTTL;
    }
    return ttl;
  }

  public void onMessage( Message message )
  {
    Object messageObject;
    //need to convert jms message into object
    try
    {
      // The message is parsed once, and the same object goes to every subscriber. If parsing
      // fails, the message is dropped after logging.
      messageObject = messageFactory.parseMessage( message );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to parse JMS message", e );
      return;
    }

    // Subscribers are looked up by this handler's destination name on every message.
    Enumeration subscribersEn =
            Collections.enumeration( SubscriptionsManager.getInstance().getSubscribers( messagingDestinationName ) );

    //deliver message to all subscribers
    while( subscribersEn.hasMoreElements() )
    {
      // Each subscriber is handled in its own try block, so a failure for one is swallowed and
      // delivery continues to the rest.
      try
      {
        Subscriber subscriber = (Subscriber) subscribersEn.nextElement();

        // Push subscribers get the message immediately. All others have it appended to their
        // "subscriber-messages" list, which getMessages drains.
        if( subscriber instanceof IDataPush )
        {
          IDataPush pushSubscriber = (IDataPush) subscriber;
          pushSubscriber.deliverMessage( messageObject );
        }
        else
        {
          ArrayList messages = (ArrayList) subscriber.getProperty( "subscriber-messages" );

          if( messages == null )
          {
            messages = new ArrayList();
            subscriber.setProperty( "subscriber-messages", messages );
          }

          synchronized( messages )
          {
            messages.add( messageObject );
          }
        }
      }
      catch( Exception e )
      {
      }
    }
  }
}
