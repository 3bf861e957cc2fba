package welmeto.v3types;

import java.util.Hashtable;

import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.types.IAdaptingType;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.IDestination;

/**
 * A message published to a destination (flex.messaging.messages.AsyncMessage).
 */
public class AsyncMessage extends V3Message
{
  private static final long serialVersionUID = 1L;

  public AsyncMessage()
  {
  }

  public AsyncMessage( Object[] bodyParts )
  {
    body = new BodyHolder( bodyParts );
  }

  /**
   * Publishes the message: its body parts become Java values, the destination's handler stores or
   * forwards it, and the destination's listeners count it.
   */
  public V3Message execute( Message request )
  {
    try
    {
      // The destination is looked up first, so an unknown one gives an ErrorMessage before the
      // message is stamped or changed.
      IDestination target = getMessagingDestination();

      if( headers == null )
        headers = new Hashtable();

      if( messageId == null )
        messageId = new GUID().toString().toUpperCase();

      // Server time always replaces whatever timestamp the client sent.
      timestamp = System.currentTimeMillis();

      if( body != null )
      {
        // Parts are converted in place, so the handler and listeners see Java values rather than
        // wire types.
        Object[] parts = (Object[]) body.body;

        for( int i = 0; i < parts.length; i++ )
          if( parts[ i ] instanceof IAdaptingType )
            parts[ i ] = ( (IAdaptingType) parts[ i ] ).defaultAdapt();
      }

      target.getServiceHandler().addMessage( headers, this );
      target.fireMessageReceived( clientId, this );
      return new AcknowledgeMessage( this, null );
    }
    catch( Exception exception )
    {
      // Any failure, whether in the lookup, the handler or a listener, becomes the client's error
      // reply and never propagates.
      return new ErrorMessage( this, exception );
    }
  }

  /**
   * The destination the message names; it must exist and have a service handler.
   */
  IDestination getMessagingDestination() throws ServiceException
  {
    IDestination target = DataServices.getInstance().getDestinationManager().getDestination( destination );

    // A destination without a handler cannot take messages, so it counts as unknown.
    if( target == null || target.getServiceHandler() == null )
      throw new ServiceException( "Unknown messaging destination - " + destination );

    return target;
  }
}
