package welmeto.messaging.v3;

/**
 * A subscriber that takes its messages as they arrive instead of being polled.
 */
public interface IDataPush
{
  /**
   * Runs on the publishing or broker thread, which waits for it to return.
   */
  void deliverMessage( Object message );
}
