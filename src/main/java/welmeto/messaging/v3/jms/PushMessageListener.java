/*
 * Adapts JMS asynchronous delivery to a push subscriber. Each incoming message is acknowledged,
 * converted by the message factory, and handed to the subscriber's deliverMessage.
 */
package welmeto.messaging.v3.jms;

import javax.jms.Message;
import javax.jms.MessageListener;

import welmeto.messaging.v3.IDataPush;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class PushMessageListener implements MessageListener
{
  private IDataPush subscriber;
  private IJmsMessageFactory messageFactory;

  public PushMessageListener( IDataPush subscriber, IJmsMessageFactory messageFactory )
  {
    this.subscriber = subscriber;
    this.messageFactory = messageFactory;
  }

  public void onMessage( Message message )
  {
    try
    {
      // Acknowledgement happens before parsing, so a message that later fails to parse or deliver
      // is still acknowledged; the failure is only logged.
      message.acknowledge();
      
      Object messageObject = messageFactory.parseMessage( message );
      subscriber.deliverMessage( messageObject );
    }
    catch( Exception t )
    {
      String error = "Unable to receive or parse object from the Topic";

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, error );

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, error, t );
    }
  }
}
