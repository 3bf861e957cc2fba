/*
 * Converts between a live MessagingDestination and a flat, field-based description of it.
 * getDestinationScope reads the name, channel and properties, sets the type to jms when a "jms"
 * property exists and to internal otherwise, and resolves the channel through ChannelRegistry to
 * fill in the endpoint and channel class. getMessagingDestination rebuilds a destination from the
 * id, channel and properties alone.
 */
package welmeto.management.messaging;

import java.util.HashMap;

import welmeto.config.ChannelRegistry;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.util.HashClassConvertor;
import welmeto.v3types.core.Channel;

/**
 * Messaging destination description used by the management console.
 */
public class FlexMessagingDestination
{
  public static final String IN_MEMORY_CLASS = "welmeto.messaging.v3.MessagingServiceHandler";
  public static final String IN_MEMORY = "In-memory";
  public static final String INTERNAL_TYPE = "internal";
  public static final String JMS_TYPE = "jms";

  public String destinationId;
  public String messagHandling;
  public String channel;
  public HashMap properties;
  public String type;
  public String channelEndpoint;
  public String channelClass;

  public static FlexMessagingDestination getDestinationScope( MessagingDestination messagingDestination )
  {
    FlexMessagingDestination scope = new FlexMessagingDestination();
    scope.destinationId = messagingDestination.getName();
    scope.channel = messagingDestination.getChannelName();
    if( messagingDestination.getProperty( "jms" ) != null )
    {
      scope.type = JMS_TYPE;
    }
    else
    {
      scope.type = INTERNAL_TYPE;
    }

    // messagHandling stays null unless the handler property names the in-memory handler class
    // exactly.
    if( IN_MEMORY_CLASS.equals( messagingDestination.getProperty( "message-service-handler" ) ) )
    {
      scope.messagHandling = IN_MEMORY;
    }

    scope.properties = HashClassConvertor.deepConvert( messagingDestination.getProperties() );
    Channel channel = ChannelRegistry.getInstance().getChannel( scope.channel );

    // An unregistered channel name stops the conversion rather than leaving the endpoint fields
    // empty.
    if( channel == null )
      throw new RuntimeException( "Unknown channel name in messaging destination - " + scope.destinationId );

    scope.channelEndpoint = channel.getEndpointUri();
    scope.channelClass = channel.getChannelClass();
    
    return scope;
  }

  public MessagingDestination getMessagingDestination()
  {
    // The derived fields type, messagHandling, channelEndpoint and channelClass are not used here.
    MessagingDestination result = new MessagingDestination( destinationId );
    result.setChannelName( channel );
    result.setProperties( HashClassConvertor.deepConvert( properties ) );

    return result;
  }
}
