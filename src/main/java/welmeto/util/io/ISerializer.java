package welmeto.util.io;

import java.util.Hashtable;

/**
 * Turns message headers and bodies into bytes for a message broker and back.
 */
public interface ISerializer
{
  byte[] toBytes( Object object ) throws Exception;

  byte[] toBytes( Hashtable headers ) throws Exception;

  Object fromBytes( byte[] bytes ) throws Exception;

  /**
   * The content type that marks bytes made by this serializer.
   */
  String getContentType();
}
