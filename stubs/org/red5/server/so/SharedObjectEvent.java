package org.red5.server.so;

import java.io.Serializable;

/**
 * Stand-in for Red5 0.9's SharedObjectEvent so the project's code can run here; not the real Red5.
 */
public class SharedObjectEvent implements ISharedObjectEvent, Serializable
{
  private final Type type;
  private final String key;
  private final Object value;

  public SharedObjectEvent( Type type, String key, Object value )
  {
    this.type = type;
    this.key = key;
    this.value = value;
  }

  public Type getType()
  {
    return type;
  }

  public String getKey()
  {
    return key;
  }

  public Object getValue()
  {
    return value;
  }
}
