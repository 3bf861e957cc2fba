package welmeto.activation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the activation mode of a service class, e.g. "session".
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ActivationMonitor
{
  /**
   * Retained at runtime so the mode can be read by reflection. It is a key of the Activators map.
   */
  String activationMode();
}
