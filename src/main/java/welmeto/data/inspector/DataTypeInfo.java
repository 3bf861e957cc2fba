/*
 * A public-field record pairing a data type name with a length.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class DataTypeInfo implements IUseDirectFieldAccess
{
  public String Name;
  public int Length;

  public DataTypeInfo( String name, int length )
  {
    Name = name;
    Length = length;
  }

  /**
   * Leaves Length at 0 when no length is given.
   */
  public DataTypeInfo( String name )
  {
    Name = name;
  }
}
