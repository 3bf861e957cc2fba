/*
 * A public-field record for a column's type: its type name, its size, and whether it is an
 * enumerable type with a list of allowed values.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class ColumnDataTypeInfo implements IUseDirectFieldAccess
{
  public String dataType;
  public boolean isEnumerable;
  public String[] values;

  public int size;
}
