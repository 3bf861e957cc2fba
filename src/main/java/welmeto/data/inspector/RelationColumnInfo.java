/*
 * A public-field record pairing a column with the column it relates to in another table.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class RelationColumnInfo implements IUseDirectFieldAccess
{
  public String RelatedColumnName;
  public String ColumnName;

  public RelationColumnInfo()
  {
  }

  /**
   * The argument order is the column first, then the related column, which is the reverse of the
   * field declaration order.
   */
  public RelationColumnInfo( String columnName, String relatedColumnName )
  {
    this.RelatedColumnName = relatedColumnName;
    this.ColumnName = columnName;
  }
}
