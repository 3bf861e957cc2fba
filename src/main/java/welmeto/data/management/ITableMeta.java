/*
 * Table metadata: the table name and relation details looked up by name.
 */
package welmeto.data.management;

import java.util.Hashtable;

public interface ITableMeta
{
  String getTableName();

  Hashtable getRelation( String relationName ) throws Exception;
}
