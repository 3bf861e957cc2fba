package welmeto.messaging.v3;

import welmeto.v3types.core.BaseDestination;

/**
 * A messaging destination (messaging-config.xml, or made at run time): its channel, properties and
 * service handler.
 */
public class MessagingDestination extends BaseDestination
{
  /**
   * Null until setChannelName is called.
   */
  private String channelName;

  public MessagingDestination( String name )
  {
    // The channel, properties and handler stay unset until configured.
    setName( name );
  }

  public String getChannelName()
  {
    return channelName;
  }

  public void setChannelName( String channelName )
  {
    this.channelName = channelName;
  }

  /**
   * Creates the handler named by "message-service-handler" (MessagingServiceHandler when none is
   * named); false when it can't be created or initialised.
   */
  public boolean setConfigServiceHandler()
  {
    return initServiceHandler( this, MessagingServiceHandler.class.getName() );
  }
}
