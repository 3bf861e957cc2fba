package welmeto.writer;

/**
 * A custom serializer for a class (customWriters section): writes an object of that class through
 * the formatter, nested values through MessageWriter.writeValue.
 */
public interface ITypeWriter
{
  /**
   * Called after the null and ignore-list checks. It must write exactly one value, or the
   * enclosing arrays will miscount.
   */
  void write( Object object, IProtocolFormatter formatter ) throws Exception;
}
