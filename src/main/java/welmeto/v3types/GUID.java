package welmeto.v3types;

/**
 * A random globally unique id in the form XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX, as Flex uses for
 * message and client ids.
 */
public class GUID
{
  /**
   * The id is chosen once per instance and is lower-case hex; callers upper-case it for Flex ids.
   */
  private final String value = java.util.UUID.randomUUID().toString();

  public String toString()
  {
    return value;
  }
}
