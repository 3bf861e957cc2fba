/*
 * A public-field record for one stored-procedure parameter: its name and its data type.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class ParameterInfo implements IUseDirectFieldAccess
{
  public String Name;
  public DataTypeInfo DataType;

  public ParameterInfo( String name, DataTypeInfo dataTypeInfo )
  {
    this.Name = name;
    this.DataType = dataTypeInfo;
  }
}
