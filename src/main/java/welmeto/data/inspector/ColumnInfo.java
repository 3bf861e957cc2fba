/*
 * A record of one column, with its name, nullability, type details, key type, auto-increment flag
 * and optional foreign-key link. Of its fields, only readOnly is private, behind a getter and
 * setter.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class ColumnInfo implements IUseDirectFieldAccess
{
  public String name;
  public boolean isNullable;
  public ColumnDataTypeInfo dataTypeInfo;
  public String keyType;
  public boolean isAutoIncrement;
  public ForeignKeyData foreignKey;
  private boolean readOnly;

  /**
   * These key-type strings repeat the ones declared in ColumnKeyType.
   */
  public final static String NONE = "NONE";
  public final static String PRIMARY = "PRIMARY";
  public final static String UNIQUE = "UNIQUE";
  public final static String FULLTEXT = "FULLTEXT";


  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly( boolean readOnly )
  {
    this.readOnly = readOnly;
  }
}
