/*
 * Groups a schema's tables, views and stored procedures; each list stays null until it is
 * assigned.
 */
package welmeto.management.datamanagement;

import java.util.ArrayList;
import java.util.Collections;

public class UserSchemaInfo
{
  public String SchemaName;
  public ArrayList<UserTableInfo> TableInfoList;
  public ArrayList<UserTableInfo> ViewInfoList;
  public ArrayList<UserTableInfo> StoredProceduresList;

  public UserSchemaInfo( String SchemaName )
  {
    this.SchemaName = SchemaName;
  }

  /**
   * Sorts each list that is set, in place, with one shared UserTableInfoComparator; null lists are
   * skipped.
   */
  void Sort()
  {
    UserTableInfoComparator userTableInfoComparator = new UserTableInfoComparator();
    if( TableInfoList != null )
      Collections.sort( TableInfoList, userTableInfoComparator );
    if( ViewInfoList != null )
      Collections.sort( ViewInfoList, userTableInfoComparator );
    if( StoredProceduresList != null )
      Collections.sort( StoredProceduresList, userTableInfoComparator );
  }
}
