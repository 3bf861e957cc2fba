package welmeto.activation;

/**
 * Supplies the instance of a service class that a call runs on, for one activation mode.
 */
public interface IActivator
{
  /**
   * Returns the instance a call runs on. Depending on the mode, the same instance may serve many
   * calls, so its state lives as long as the mode keeps it.
   */
  Object activate( Class clazz ) throws Exception;
}
