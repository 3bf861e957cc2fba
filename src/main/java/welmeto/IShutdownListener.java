package welmeto;

/**
 * Notified by ORBShutdown when the JVM shuts down.
 */
public interface IShutdownListener
{
  /**
   * Called by ORBShutdown while the JVM is shutting down.
   */
  void shutdown();
}
