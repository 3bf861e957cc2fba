package welmeto.reader;

/**
 * An object that names its own client-side type; the writer sends it as a typed object with this
 * alias.
 */
public interface INamedType
{
  /**
   * Sent as the client-side class alias of the written object.
   */
  String getTypeName();
}
