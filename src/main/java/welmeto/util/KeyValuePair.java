package welmeto.util;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * One entry of a map, as the service browser describes map types to the client.
 */
public class KeyValuePair implements IUseDirectFieldAccess
{
  public Object key;
  public Object value;

  /**
   * Lets the pair be created first and its fields be set directly afterwards.
   */
  public KeyValuePair()
  {
  }

  public KeyValuePair( Object key, Object value )
  {
    this.key = key;
    this.value = value;
  }
}
