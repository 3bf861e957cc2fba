/*
 * The operations a database inspector offers: listing databases, schemas and tables, and
 * describing columns, relations and stored procedures. It also reads sample rows, opens and closes
 * connections, and supplies the identifier quoting and schema separator for its dialect.
 */
package welmeto.data.inspector;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface IInspector
{
  public List<String>             getDatabases();
  public List<String>             getTables( String database );
  public List<TableInfo>          getTableInfos( String database );
  public ColumnInfo[]             getColumns( String database, String schema, String table );
  /**
   * Row reads come in two forms: by table name with an untyped result, and by TableInfo with each
   * row returned as a map.
   */
  public List<?>                  getData( String database, String table, int count );

  public void                     generateSourceCode( String destdir, String database, String table, String query );
  public String                   getConnectionString( String database );

  public List<RelationInfo>       getRelations( String fkName, String database, String schema, String table );
  public List<StoredProcedureInfo>getStoredProcedures( String database );
  public StoredProcedureInfo      getStoredProcedureInfo( String database, String schema, String name );

  public boolean                  isTableExists( String database, TableInfo tableInfo );
  public List<Map<String, String>>getData( String database, TableInfo tableInfo, int count );
  /**
   * openConnection may throw; callers pair it with closeConnection, which takes no connection
   * argument.
   */
  public Connection               openConnection( String database ) throws Exception;
  public void                     closeConnection();
  public List<String>             getSchemas( String database );
  public String                   getQuotePrefix();
  public String                   getQuoteSuffix();
  public String                   getSchemaSeparator();
}
