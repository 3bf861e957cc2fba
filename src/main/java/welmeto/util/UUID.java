package welmeto.util;

/**
 * A unique key, e.g. for generated names and message ids.
 */
public class UUID
{
  private final String key = java.util.UUID.randomUUID().toString().toUpperCase();

  public String getKey()
  {
    return key;
  }
}
