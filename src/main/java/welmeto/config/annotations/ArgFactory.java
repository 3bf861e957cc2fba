/*
 * A runtime-visible annotation for methods and types. It names an IArgumentObjectFactory class
 * together with the class that factory targets.
 */
package welmeto.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import welmeto.util.IArgumentObjectFactory;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.TYPE } )
public @interface ArgFactory
{
  Class<? extends IArgumentObjectFactory> argFactoryClass();

  Class factoryTarget();
}
