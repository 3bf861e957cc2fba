/*
 * Holds a table's relations and columns and tests whether the table depends on another table
 * through parent relations.
 */
package welmeto.management.datamanagement;

import java.util.ArrayList;
import java.util.HashMap;

import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.writer.IUseDirectFieldAccess;

public class TableMeta implements IUseDirectFieldAccess
{
  public ArrayList<RelationInfo> Relations;
  public ArrayList<ColumnInfo> Columns;

  public TableMeta()
  {
    Relations = new ArrayList<RelationInfo>();
    Columns = new ArrayList<ColumnInfo>();
  }

  /**
   * Depth-first walk along 'Parent' relations that returns true when this table, or any table it
   * reaches, names the target. Related tables missing from meta are skipped, and proceedList marks
   * visited tables so cycles end; for example, A to B to C finds C through B.
   */
  public boolean isDepends( String table, HashMap<String, TableMeta> meta, ArrayList<? super TableMeta> proceedList )
  {
    proceedList.add( this );

    for( RelationInfo relationInfo : Relations )
      //noinspection StringEquality
      if( relationInfo.Type == "Parent" )
        if( relationInfo.RelatedTableName.equals( table ) )
          return true;
        else if( !proceedList.contains( meta.get( relationInfo.RelatedTableName ) ) && meta.containsKey( relationInfo.RelatedTableName ) && meta.get( relationInfo.RelatedTableName ).isDepends( table, meta, proceedList ) )
          return true;

    return false;
  }
}
