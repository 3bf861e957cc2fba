/*
 * Base class for JMS-backed destinations. It holds a connection, its factory, and separate
 * consumer and producer sessions, and declares the publish, poll, subscribe and unsubscribe
 * operations that concrete queue and topic destinations implement. It also provides shared
 * teardown and message-body extraction.
 */
package welmeto.messaging.v3.jms;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;

import welmeto.messaging.v3.Subscriber;
import welmeto.types.IAdaptingType;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

public abstract class AbstractJmsDestination
{
  protected Connection connection;
  protected ConnectionFactory factory;
  protected Session consumerSession;
  protected Session producerSession;

  public abstract void addMessage( Hashtable properties, Object message );

  public abstract ArrayList getMessages( Subscriber subscriber );

  public abstract void addSubscriber( Subscriber subscriber );

  public abstract void removeSubscriber( Subscriber subscriber );

  /**
   * Closes the consumer session, then the producer session, then the connection, and nulls each
   * reference after it is closed so a repeated call skips it. An exception from any close is
   * logged, not rethrown.
   */
  public void closeConnection()
  {
    try
    {
      if ( consumerSession != null )
        consumerSession.close();

      consumerSession = null;

      if ( producerSession != null )
        producerSession.close();

      producerSession = null;

      if ( connection != null )
        connection.close();

      connection = null;
    }
    catch( Exception t )
    {
      String error = "Exception closing JMS connection";

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, error, t );
    }
  }

  /**
   * For a V3Message, the body is expected to be an Object[] of IAdaptingType. Each element is
   * replaced in place by its defaultAdapt() value, the timestamp is set to now, and the same array
   * is returned. Any other message is returned unchanged.
   */
  public Object getMessageBody( Object message )
  {
    if( message instanceof V3Message )
    {
      V3Message v3message = (V3Message)message;
      Object[] bodyParts = (Object[])v3message.body.body;
      v3message.timestamp = System.currentTimeMillis();

      for( int i = 0; i < bodyParts.length; i++ )
        bodyParts[ i ] = ( (IAdaptingType)bodyParts[ i ] ).defaultAdapt();

      return v3message.body.body;
    }

    return message;
  }
}
