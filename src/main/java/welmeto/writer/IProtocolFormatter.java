package welmeto.writer;

/**
 * Writes a reply in one protocol's encoding.
 */
public interface IProtocolFormatter
{
  String getContentType();

  /**
   * The reply written so far.
   */
  byte[] getBytes() throws Exception;

  /**
   * Frees what the formatter held for the reply.
   */
  void cleanup();
}
