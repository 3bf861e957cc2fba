/*
 * Maps a database table to a user class, together with its fields and relations and lookups over
 * them.
 */
package welmeto.management.datamanagement;

import java.util.ArrayList;

import welmeto.writer.IUseDirectFieldAccess;

public class UserClassInfo implements IUseDirectFieldAccess
{
  public ArrayList<UserRelationInfo> Relations;
  public String Name;
  public String SchemaName;
  public String TableName;
  public String DatabaseConnectionInfoId;
  public ArrayList<UserClassFieldInfo> Fields;

  public UserClassInfo()
  {
    Relations = new ArrayList<UserRelationInfo>();
    Fields = new ArrayList<UserClassFieldInfo>();
  }

  /**
   * Linear search by exact column name; returns null when no field has it.
   */
  public UserClassFieldInfo getField( String columnName )
  {
    for( UserClassFieldInfo field : Fields )
      if( field.ColumnName.equals( columnName ) )
        return field;

    return null;
  }

  /**
   * Both the foreign key and the relation type must match exactly.
   */
  public UserRelationInfo getRelation( String foreignKey, String type )
  {
    for( UserRelationInfo relation : Relations )
      if( relation.ForeignKey.equals( foreignKey ) && relation.Type.equals( type ) )
        return relation;

    return null;
  }

  public String getFullyQualifiedName()
  {
    // Joins the parts without separators, so 'db1', 'dbo' and 'Order' give 'db1dboOrder'; a null
    // part appears as 'null'.
    return DatabaseConnectionInfoId + SchemaName + Name;
  }
}
