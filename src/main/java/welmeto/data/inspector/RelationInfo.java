/*
 * A public-field record of one foreign-key relation. It holds both tables with their schemas, the
 * key name, whether this side is parent or child, the paired columns, and a one-to-many flag.
 */
package welmeto.data.inspector;

import java.util.ArrayList;
import java.util.List;

import welmeto.writer.IUseDirectFieldAccess;

public class RelationInfo implements IUseDirectFieldAccess
{
  /**
   * The two values this code defines for Type.
   */
  public static final String Parent = "Parent";
  public static final String Child = "Child";

  public String TableName;
  public String TableSchemaName;
  public String ForeignKey;
  /**
   * Starts as an empty list, so column pairs can be added without a null check.
   */
  public List<RelationColumnInfo> Columns = new ArrayList<RelationColumnInfo>();
  public String Type;
  public String RelatedTableName;
  public String RelatedSchemaName;
  public boolean IsOneToMany;

  public RelationInfo()
  {

  }

  /**
   * Leaves the related table, the related schema and IsOneToMany unset; callers fill them in
   * afterwards.
   */
  public RelationInfo( String tableName, String tableSchemaName, String fkName, String type )
  {
    ForeignKey = fkName;
    Type = type;
    TableName = tableName;
    TableSchemaName = tableSchemaName;
  }
}
