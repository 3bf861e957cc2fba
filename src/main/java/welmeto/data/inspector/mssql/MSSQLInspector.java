/*
 * Implements the Inspector lookups for SQL Server by querying INFORMATION_SCHEMA views and system
 * tables over JDBC. Each thread keeps one connection in a ThreadLocal. Every lookup first calls
 * openConnection(database), which reuses that connection or replaces it, so asking for a different
 * database closes the thread's previous connection. The lookup methods catch and log failures and
 * return empty or partial results, or null, instead of throwing; only the constructors,
 * openConnection and the parameter helper throw. Child relations are derived by running the
 * parent-relation lookup on each dependent table and inverting the result.
 */
package welmeto.data.inspector.mssql;

import com.microsoft.sqlserver.jdbc.SQLServerResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import welmeto.data.inspector.ColumnDataTypeInfo;
import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.DataTypeInfo;
import welmeto.data.inspector.Inspector;
import welmeto.data.inspector.ParameterInfo;
import welmeto.data.inspector.RelationColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class MSSQLInspector extends Inspector
{
  /**
   * Default SQL Server port, used by the three-argument constructor.
   */
  public static final String MSSQL_PORT = "1433";
  /**
   * Database used for the connection opened at construction and for listing databases.
   */
  public static final String MASTER_DB = "master";

  protected String hostname;
  protected String userid;
  protected String password;
  protected String port;

  /**
   * Holds the calling thread's current connection, which every lookup method on that thread
   * shares; openConnection replaces it whenever another database is requested.
   */
  private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
    /**
     * Returns name and schema for each procedure, ordered by name; getStoredProcedures then drops
     * names starting with dt_.
     */
    private static final String STORED_PROCS =
    "SELECT SPECIFIC_NAME, SPECIFIC_SCHEMA FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE' ORDER BY SPECIFIC_NAME";
  /**
   * Lists tables and views with their schema and type, skipping the four named objects;
   * getTableInfos turns TABLE_TYPE 'VIEW' into 1.
   */
  private static final String SELECT_TABLES =
    "SELECT TABLE_NAME , TABLE_SCHEMA, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES Where TABLE_NAME not in('dtproperties','sysdiagrams','sysconstraints','syssegments')";
  /**
   * The group by gives each schema that owns at least one listed table or view exactly once.
   */
  private static final String SELECT_SCHEMAS = "SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES Where TABLE_NAME not in('dtproperties','sysdiagrams','sysconstraints','syssegments') group by TABLE_SCHEMA";

  /**
   * Parameters are the foreign key name (1), the catalog (2) and the foreign key's schema (3). It
   * finds the key that the foreign key references and lists that key's columns: column 2 is the
   * referenced column name, 3 its ordinal, 4 the referenced table and 6 its schema.
   */
  private static final String RELATION_INFO =
    "select t1.CONSTRAINT_NAME, t1.COLUMN_NAME, t1.ORDINAL_POSITION, t1.TABLE_NAME, t1.TABLE_SCHEMA, t2.UNIQUE_CONSTRAINT_SCHEMA " +
    " from INFORMATION_SCHEMA.KEY_COLUMN_USAGE t1, INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS t2 " +
    " where t2.CONSTRAINT_NAME = ? and t2.UNIQUE_CONSTRAINT_NAME = t1.CONSTRAINT_NAME " +
    " and TABLE_CATALOG = ? and t2.UNIQUE_CONSTRAINT_SCHEMA = t1.CONSTRAINT_SCHEMA " +
    " and t2.CONSTRAINT_SCHEMA = ? order by ORDINAL_POSITION ";

  public MSSQLInspector( String hostname, String userid, String password ) throws Exception
  {
    this( hostname, MSSQL_PORT, userid, password );
  }

  public MSSQLInspector( String hostname, String port, String userid, String password ) throws Exception
  {
    this.hostname = hostname;
    this.userid = userid;
    this.password = password;
    this.port = port;

    // Opening master at once makes a bad host or bad credentials throw from the constructor, and
    // that connection becomes the calling thread's connection.
    openConnection( MASTER_DB );
  }

  
  /**
   * The caller uses the returned connection without closing it; it stays owned by the ThreadLocal
   * until replaced here or released by closeConnection. The catalog check ignores case, so a
   * connection on "Sales" is reused for "sales".
   */
  public Connection openConnection( String database ) throws Exception
  {
    String connectionURL = getConnectionString( database );

    Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver" ).newInstance();

    Connection conn = connection.get();

    // An existing connection is reused only if it is open and on the same database. Otherwise the
    // old one is closed and a new one is opened and becomes the thread's connection.
    if( conn == null || conn.isClosed() || !database.equalsIgnoreCase( conn.getCatalog() ) )
    {
      if( conn != null && !conn.isClosed() )
        conn.close();
      conn = DriverManager.getConnection( connectionURL );
    }

    // For a reused connection this stores the same object again; for a new one it makes that
    // connection the thread's current one.
    connection.set( conn );

    return conn;
  }
  
  /**
   * Closes the thread's connection if it is open and logs a failed close.
   */
  public void closeConnection()
  {
    Connection conn = connection.get();

    try
    {
      if( conn != null && !conn.isClosed() )
        conn.close();
    }
    catch( SQLException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    // The entry is removed even when close failed, so the next openConnection on this thread opens
    // a fresh connection.
    connection.remove();
  }
  
  /**
   * Returns null only when openConnection fails; getStringCollection handles its own errors and
   * then returns whatever rows it read.
   */
  public List<String> getSchemas(String database)
  {
    try
    {
      Connection conn = openConnection(database);
      return getStringCollection(conn, SELECT_SCHEMAS);
    }
    catch(Exception e)
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    return null;
  }

  @Override
  public ColumnInfo[] getColumns(String database, String schema, String table)
  {
    // Rows gathered before a failure are kept, so a partial or empty array is returned instead of
    // an error.
    ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    try
    {
      Connection conn = openConnection( database );

      String query = " SELECT "
// *** COLUMN_NAME, IS_NULLABLE, DATA_TYPE, CONSTRAINT_TYPE, IS_IDENTITY(1|0)
                                       + " c.COLUMN_NAME, "
                                       + " c.IS_NULLABLE, "
                                       + " c.DATA_TYPE, "
                                       + " (SELECT tc.CONSTRAINT_TYPE "
                                       + "FROM INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE ccu, "
                                       + " INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc "
                                       + " WHERE c.TABLE_NAME = ccu.TABLE_NAME "
                                       + " and c.COLUMN_NAME = ccu.COLUMN_NAME "
                                       + " and tc.CONSTRAINT_TYPE='PRIMARY KEY' "
                                       + "and tc.TABLE_NAME = c.TABLE_NAME "
                                       + " and tc.CONSTRAINT_NAME = ccu.CONSTRAINT_NAME "
                                       +
                                       "and tc.TABLE_SCHEMA = c.TABLE_SCHEMA and ccu.CONSTRAINT_SCHEMA = c.TABLE_SCHEMA), "
                                       + " COLUMNPROPERTY(OBJECT_ID(QUOTENAME(c.TABLE_SCHEMA) + '.' + QUOTENAME(c.TABLE_NAME)), c.COLUMN_NAME, 'IsIdentity') "
                                       + " FROM INFORMATION_SCHEMA.COLUMNS c "
                                       + " WHERE c.TABLE_NAME= ? AND c.TABLE_SCHEMA = ?";

      // Table and schema are bound as parameters. The subquery yields 'PRIMARY KEY' when the
      // column belongs to a primary key constraint in the same schema and NULL otherwise.
      // COLUMNPROPERTY yields 1 for identity columns.
      PreparedStatement statement = conn.prepareStatement( query );
      statement.setString( 1, table );
      statement.setString( 2, schema );
      ResultSet listings = statement.executeQuery();

      while( listings.next() )
      {
        ColumnInfo column = new ColumnInfo();
        column.name = listings.getString( 1 );
        // IS_NULLABLE is compared to "yes" ignoring case, so "YES" gives true and "NO" gives
        // false.
        column.isNullable = listings.getString( 2 ).toLowerCase().equals( "yes" );
        column.dataTypeInfo = processDataType( listings.getString( 3 ) );
        // A NULL key type becomes "NONE"; otherwise processKeyType maps "PRIMARY KEY" to
        // "PRIMARY".
        column.keyType = listings.getString( 4 ) == null ? "NONE" : processKeyType( listings.getString( 4 ) );

        // Compared as the string "1", so a 0 or NULL from COLUMNPROPERTY gives false.
        column.isAutoIncrement = "1".equals( listings.getString( 5 ) );

        columns.add( column );
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return columns.toArray( new ColumnInfo[columns.size()] );
  }

  @Override
  public String getConnectionString( String database )
  {
    // Builds the same URL format as InspectorFactory.getConnectionString, with this inspector's
    // host, port and credentials.
    return "jdbc:sqlserver://" + hostname + ":" + port + ";database=" + database + ";user=" + userid + ";password= " + password;
  }
  
  @Override
  public List<String> getDatabases()
  {
    try
    {
      // Catalog names are read through a master connection, and null is returned if that
      // connection cannot be opened.
      Connection conn = openConnection(MASTER_DB);
      return getStringCollection(conn, "SELECT CATALOG_NAME FROM INFORMATION_SCHEMA.SCHEMATA");
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return null;
  }
  
  @Override
  public List<Map<String,String>> getData(String database, TableInfo tableInfo, int count)
  {
    ArrayList<Map<String,String>> array = new ArrayList<Map<String,String>>();
    try
    {
      Connection conn = openConnection(database);
      
      // count is inserted as a number. Schema and table go inside brackets with ] doubled, so a
      // table named a]b becomes [a]]b].
      String query = "SELECT Top " + count + " * FROM [" + quoteIdentifier( tableInfo.SchemaName ) + "].[" + quoteIdentifier( tableInfo.Name ) + "];";
      
      Statement statement = conn.createStatement();
      SQLServerResultSet result = (SQLServerResultSet) statement.executeQuery(query);
      ResultSetMetaData meta = result.getMetaData();
  
      // With no rows, a single map holding every column label mapped to "" is returned, so callers
      // still see the column names; for an empty table with columns Id and Name that is one map
      // {Id="", Name=""}.
      if (!result.next()){
        Hashtable<String,String> map = new Hashtable<String,String>();
  
        for (int i = 0; i < meta.getColumnCount(); i++){
          map.put(meta.getColumnLabel(i+1), "");
        }
        array.add(map);
        
        return array;
      }else{
        // Data rows use HashMap, which accepts the null that getString returns for SQL NULL.
        // Columns that share a label collapse into one key, and the later column's value wins.
        HashMap<String,String> map = new HashMap<String,String>();
  
        for (int i = 0; i < meta.getColumnCount(); i++){
          map.put(meta.getColumnLabel(i + 1), result.getString(i+1));
        }
        array.add(map);
  
        while (result.next()){
          HashMap<String,String> row = new HashMap<String,String>();
  
          for (int i = 0; i < meta.getColumnCount(); i++){
            row.put(meta.getColumnLabel(i + 1), result.getString(i+1));
          }
          array.add(row);
        }
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return array;
  }
  
  @Override
  protected String getParameterName( String columnname )
  {
    // Builds a T-SQL parameter name, so "Id" becomes "@Id".
    return "@" + columnname;
  }

  public List<String> getTables(String database)
  {
        try
        {
          Connection conn = openConnection(database);
          // Only base tables are listed, without the two named objects. getStringCollection keeps
          // only column 1, so the result holds table names without their schema.
          return getStringCollection( conn, "SELECT TABLE_NAME , TABLE_SCHEMA  FROM INFORMATION_SCHEMA.TABLES  Where  TABLE_TYPE = 'BASE TABLE' and  TABLE_NAME != 'dtproperties' and TABLE_NAME != 'sysdiagrams' " );
        }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return null;
  }
  
  /**
   * Third TableInfo argument is 1 for views and 0 for all other types; after a failure the tables
   * read so far are still returned.
   */
  public ArrayList<TableInfo> getTableInfos(String database)
  {
    ArrayList<TableInfo> returnArray = new ArrayList<TableInfo>();
    
    try
    {
      Connection conn = openConnection( database );
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery( SELECT_TABLES );

      while( listings.next() )
        returnArray.add( new TableInfo( listings.getString( 1 ), listings.getString( 2 ), "VIEW".equals( listings.getString( 3 ) ) ? 1 : 0 ) );
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return returnArray;
  }

  /**
   * Collects the first column of each row and never returns null; after a failure it returns the
   * values read so far.
   */
  public ArrayList<String> getStringCollection( Connection conn, String query )
  {
    ArrayList<String> collection = new ArrayList<String>();

    try
    {
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery( query );

      while( listings.next() )
        collection.add( listings.getString( 1 ) );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return collection;
  }

  @Override
  public List<StoredProcedureInfo> getStoredProcedures(String database)
  {
    ArrayList<StoredProcedureInfo> storedProcedureList = new ArrayList<StoredProcedureInfo>();

    try
    {
      Connection conn = openConnection( database );
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery(STORED_PROCS);

      while(listings.next())
        if (!listings.getString(1).startsWith("dt_"))
          storedProcedureList.add(new StoredProcedureInfo(listings.getString(1), listings.getString(2)));
      
      // The procedure list is fully read and its statement closed before any parameter query runs
      // on the same connection.
      statement.close();
      listings.close();

      // If one parameter lookup fails, the catch ends the loop and the remaining procedures keep
      // their Parameters unchanged.
      for (StoredProcedureInfo storedProcedure: storedProcedureList)
        storedProcedure.Parameters = getStoredProcedureParameterInfos(conn, storedProcedure.Name, storedProcedure.SchemaName);
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return storedProcedureList;
  }

  public StoredProcedureInfo getStoredProcedureInfo(String specificName, String schema, String database)
  {
    // The info object is returned even when the lookup fails; its Parameters are then left as the
    // constructor set them.
    StoredProcedureInfo storedProcedureInfo = new StoredProcedureInfo(specificName, schema);

    try
    {
      Connection conn = openConnection(database);
      storedProcedureInfo.Parameters = getStoredProcedureParameterInfos(conn, specificName, schema);
    }
    catch(Exception e)
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return storedProcedureInfo;
  }

  protected ArrayList<ParameterInfo> getStoredProcedureParameterInfos(Connection conn, String specificName, String schema)
    throws SQLException
  {
    ArrayList<ParameterInfo> parameterInfos = new ArrayList<ParameterInfo>();

    String query = "SELECT PARAMETER_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.PARAMETERS WHERE SPECIFIC_NAME = ?" +
      " AND SPECIFIC_SCHEMA = ? ORDER BY ORDINAL_POSITION";

    PreparedStatement statement = conn.prepareStatement( query );
    statement.setString( 1, specificName );
    statement.setString( 2, schema );
    ResultSet listings = statement.executeQuery();

    while( listings.next() )
    {
      DataTypeInfo dataType;
      
      // A length is passed only when CHARACTER_MAXIMUM_LENGTH is non-null and non-empty; otherwise
      // the type-only constructor is used.
      if( listings.getString( 3 ) != null && listings.getString( 3 ).length() != 0 )
        dataType = new DataTypeInfo( listings.getString( 2 ), listings.getInt( 3 ) );
      else
        dataType = new DataTypeInfo( listings.getString( 2 ) );
                
      // substring(1) strips the leading @, so "@CustomerId" becomes "CustomerId".
      parameterInfos.add( new ParameterInfo( listings.getString( 1 ).substring( 1 ), dataType ) );
    }

    statement.close();
    listings.close();

    return parameterInfos;
  }

  /**
   * "Parent" lists the foreign keys declared on this table, with local columns and the referenced
   * table and columns. Any other value lists "Child" relations: foreign keys in other tables that
   * reference this one, with the columns inverted.
   */
  public List<RelationInfo> getRelations( String database, String table, String tableSchema, String relationType )
  {
    ArrayList<RelationInfo> relations = new ArrayList<RelationInfo>();

    try
    {
      Connection conn = openConnection(database);

      if( "Parent".equals( relationType ) )
      {
        // Groups key-column rows by constraint name. The returned relations follow HashMap
        // iteration order, not constraint order.
        HashMap<String, RelationInfo> mappedRelations = new HashMap<String, RelationInfo>();
        String query = new StringBuilder().append( "SELECT t1.CONSTRAINT_NAME, t1.COLUMN_NAME, t1.ORDINAL_POSITION " ).append( " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE t1, INFORMATION_SCHEMA.TABLE_CONSTRAINTS t2 " )
          .append( " Where t2.TABLE_CATALOG = t1.TABLE_CATALOG " ).append( " AND t2.TABLE_SCHEMA = t1.TABLE_SCHEMA " ).append( " AND t2.TABLE_NAME = t1.TABLE_NAME " ).append( " AND t2.CONSTRAINT_NAME = t1.CONSTRAINT_NAME " )
          .append( " and t1.TABLE_Catalog = ?" ).append( " AND t1.TABLE_NAME = ?" ).append( " AND t1.TABLE_SCHEMA = ?" )
          .append( " AND CONSTRAINT_TYPE = 'FOREIGN KEY'" ).append( " Order By ORDINAL_POSITION" ).toString();

        PreparedStatement statement = conn.prepareStatement( query );
        statement.setString( 1, database );
        statement.setString( 2, table );
        statement.setString( 3, tableSchema );

        ResultSet listings = statement.executeQuery();

        while( listings.next() )
        {
          String fkName = listings.getString( 1 );

          if( !mappedRelations.containsKey( fkName ) )
            mappedRelations.put( fkName, new RelationInfo( table, tableSchema, fkName, relationType ) );

          // Rows arrive by ORDINAL_POSITION, so a column's list index is its ordinal minus one,
          // which the second phase relies on. The related column name stays "" until then.
          mappedRelations.get( fkName ).Columns.add( new RelationColumnInfo( listings.getString( 2 ), "" ) );
        }

        statement.close();
        listings.close();

        // Catalog and schema stay fixed for every relation; only the foreign key name (parameter
        // 1) changes on each pass.
        PreparedStatement relationInfoQuery = conn.prepareStatement( RELATION_INFO );
        relationInfoQuery.setString( 2, database );
        relationInfoQuery.setString( 3, tableSchema );

        for( RelationInfo relation : mappedRelations.values() )
        {
          relationInfoQuery.setString( 1, relation.ForeignKey );
          listings = relationInfoQuery.executeQuery();

          while( listings.next() )
          {
            // The referenced key column's ordinal picks the foreign key column in the same
            // position, so ordinal 2 fills Columns.get(1).
            relation.Columns.get( listings.getInt( 3 ) - 1 ).RelatedColumnName = listings.getString( 2 );
            relation.RelatedTableName = listings.getString( 4 );
            relation.RelatedSchemaName = listings.getString( 6 );
          }

          relations.add( relation );
          listings.close();
        }

        relationInfoQuery.close();
      }
      else
      {
        // Returns each child table whose foreign keys reference this table, once per table.
        String DEPENDENT_TABLES = getDependentTablesQuery(tableSchema, table);

        Statement statement = conn.createStatement();
        ResultSet listings = statement.executeQuery( DEPENDENT_TABLES );

        while( listings.next() )
        {
          String childTable = listings.getString( 1 );
          String childSchema = listings.getString( 2 );
          // Each child's parent relations are fetched recursively. Only those whose referenced
          // table name equals table become child relations here.
          List<RelationInfo> relationsInfos = getRelations( database, childTable, childSchema, "Parent" );

          for (RelationInfo relationInfo: relationsInfos )
          {
            if( relationInfo.RelatedTableName.equals( table ) )
            {
              // For example, a parent relation Order.CustomerId -> Customer.Id becomes, on
              // Customer, a child relation with column Id related to Order's CustomerId.
              RelationInfo childRelation = new RelationInfo( table, tableSchema, relationInfo.ForeignKey, "Child" );

              childRelation.RelatedTableName = childTable;
              childRelation.RelatedSchemaName = childSchema;

              // we need to do it that way because child and parent relationships are different. they are inverted.
              for( RelationColumnInfo relationColumnInfo : relationInfo.Columns )
                childRelation.Columns.add( new RelationColumnInfo( relationColumnInfo.RelatedColumnName, relationColumnInfo.ColumnName ) );

              relations.add( childRelation );
            }
          }
        }

        statement.close();
        listings.close();
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return relations;
  }

  /**
   * Copies the raw DATA_TYPE name; no length or precision is added.
   */
  public ColumnDataTypeInfo processDataType(String dataTypeStr)
  {
    ColumnDataTypeInfo typeInfo = new ColumnDataTypeInfo();
    typeInfo.dataType = dataTypeStr; 
    return typeInfo;
  }

  public String processKeyType(String keyTypeStr)
  {
    // Upper-casing makes the match ignore case; any value other than PRIMARY KEY maps to "NONE".
    keyTypeStr = keyTypeStr.toUpperCase();

    if (keyTypeStr.equals("PRIMARY KEY"))
      return "PRIMARY";

    return "NONE";
  }

  /**
   * Builds the query that the child branch of getRelations runs; each row gives a child table's
   * name, its schema and its object id.
   */
  protected String getDependentTablesQuery(String schema, String table)
  {
    // Uses the sysobjects, sysforeignkeys and sys.schemas catalog views. Table and schema are inlined
    // as quoted literals, and distinct collapses the one-row-per-key-column output to one row per
    // child table.
    return new StringBuilder().append("SELECT distinct sysobjects.name, schs.name  as schemaName, sysobjects.id ")
    .append("FROM ").append(" sysobjects ").append(" INNER JOIN ").append("syscolumns ")
    .append(" ON sysobjects.id = syscolumns.id ").append(" INNER JOIN ").append("sys.schemas schs ")
    .append("ON schs.schema_id = sysobjects.uid ").append("INNER JOIN ").append("sysforeignkeys ")
    .append(" ON syscolumns.id = sysforeignkeys.fkeyid ").append(" AND syscolumns.colid = sysforeignkeys.fkey ")
    .append(" INNER JOIN ").append("syscolumns syscolumns2 ").append(" ON sysforeignkeys.rkeyid = syscolumns2.id ")
    .append(" AND sysforeignkeys.rkey = syscolumns2.colid ").append(" INNER JOIN ").append("sysobjects sysobjects2 ")
    .append(" ON syscolumns2.id = sysobjects2.id ").append(" INNER JOIN ").append("sys.schemas schs2 ")
    .append("ON schs2.schema_id = sysobjects2.uid ").append("WHERE ").append(" sysobjects2.name = '").append(quoteLiteral(table))
    .append("' AND ").append("schs2.name = '").append(quoteLiteral(schema)).append("'").toString();
  }

  // Escapes a value for use inside a single-quoted SQL literal
  private static String quoteLiteral( String value )
  {
    // Doubles single quotes, so O'Brien becomes O''Brien; null passes through unchanged.
    return value == null ? null : value.replace( "'", "''" );
  }

  // Escapes a name for use inside a [bracketed] SQL identifier
  private static String quoteIdentifier( String name )
  {
    // Doubles closing brackets, so a]b becomes a]]b; null passes through unchanged.
    return name == null ? null : name.replace( "]", "]]" );
  }
}
