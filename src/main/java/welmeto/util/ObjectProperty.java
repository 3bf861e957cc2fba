package welmeto.util;

import java.lang.reflect.Method;

/**
 * A bean property of a class: its name and its accessors.
 */
public class ObjectProperty
{
  public String name;
  public Method readMethod;
  public Method writeMethod;

  public ObjectProperty( String name, Method readMethod, Method writeMethod )
  {
    this.name = name;
    this.readMethod = readMethod;
    this.writeMethod = writeMethod;
  }
}
