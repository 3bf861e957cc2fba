package welmeto.v3types.core;

/**
 * Hears of the messages that enter and leave a destination.
 */
public interface IMessageEventListener
{
  /**
   * Called on the publishing request's thread, after the handler has taken the message.
   */
  void messageReceived( String clientId, Object message );

  void messageSent( Object message );
}
