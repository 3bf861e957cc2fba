/*
 * Extends TableInfo with three additions for a table, view or stored procedure: the Id of the
 * connection it came from, a stored procedure's parameters as ColumnInfo entries, and relation
 * aliases keyed by foreign key. The constructors copy name, schema and type from an inspected
 * TableInfo or StoredProcedureInfo, or take them directly. UserSettings uses the no-argument
 * constructor and sets the fields afterwards.
 */
package welmeto.management.datamanagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welmeto.data.inspector.ColumnDataTypeInfo;
import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.ParameterInfo;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.writer.IUseDirectFieldAccess;

public class UserTableInfo extends TableInfo implements IUseDirectFieldAccess
  {
  public String DatabaseConnectionInfoId;
  public List<ColumnInfo> Parameters = new ArrayList<ColumnInfo>();
  private Map<String, String> relationAliases = new HashMap<String, String>();

  public UserTableInfo()
    {
    }

  public UserTableInfo( TableInfo tableInfo, String connectionId )
    {
    super( tableInfo.Name, tableInfo.SchemaName, tableInfo.type );

    DatabaseConnectionInfoId = connectionId;
    }

  public UserTableInfo( String schemaName, String tableName, int type, String connectionId )
    {
    super( tableName, schemaName, type );

    DatabaseConnectionInfoId = connectionId;
    }

  public UserTableInfo( StoredProcedureInfo storedProcedureInfo, String id )
    {
    // type 2 marks a stored procedure
    super( storedProcedureInfo.Name, storedProcedureInfo.SchemaName, 2 );

    DatabaseConnectionInfoId = id;

    // Each parameter becomes a ColumnInfo holding only its name and data type name, in the
    // procedure's parameter order.
    for( ParameterInfo parameterInfo : storedProcedureInfo.Parameters )
      {
      ColumnInfo columnInfo = new ColumnInfo();

      columnInfo.name = parameterInfo.Name;
      columnInfo.dataTypeInfo = new ColumnDataTypeInfo();
      columnInfo.dataTypeInfo.dataType = parameterInfo.DataType.Name;

      Parameters.add( columnInfo );
      }
    }

  /**
   * A second alias for the same foreign key replaces the first.
   */
  public void addRelationAliases(String fk, String alias)
  {
    relationAliases.put( fk, alias);
  }

  /**
   * Returns the map itself, so changes made by callers show in this object.
   */
  public Map<String,String> getRelationAliases()
  {
    return relationAliases;
  }
  }
