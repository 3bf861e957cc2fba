package welmeto.v3types.core;

import java.util.ArrayList;
import java.util.Hashtable;

import welmeto.messaging.v3.Subscriber;
import welmeto.v3types.CommandMessage;

/**
 * What a destination does with its subscribers and messages. Implementations have a public no-arg
 * constructor; the class is named by the destination's "message-service-handler" property.
 */
public interface IServiceHandler
{
  /**
   * Runs before the handler is set on the destination; if it throws, the destination is left
   * without this handler.
   */
  void initialize( IDestination destination ) throws Exception;

  /**
   * A RuntimeException refuses the subscription and removes the subscriber again.
   */
  void handleSubscribe( Subscriber subscriber, CommandMessage message );

  /**
   * message is null when the subscriber is removed without a client's command.
   */
  void handleUnsubscribe( Subscriber subscriber, CommandMessage message );

  /**
   * Takes the messages waiting for the subscriber, as the messages it receives.
   */
  ArrayList getMessages( Subscriber subscriber );

  /**
   * A message to publish: a V3 message a client sent, or any object with its properties.
   */
  void addMessage( Hashtable properties, Object message );
}
