/*
 * Reads catalog metadata from an Oracle database through the JDBC thin driver: schemas, tables and
 * views, columns with key and auto-increment flags, foreign-key relations in both directions,
 * stored procedures with their arguments, and sample rows. Every public query method starts with
 * openConnection, which keeps one connection per thread and reuses it while its URL still matches
 * the requested database, so consecutive calls on a thread share it until closeConnection closes
 * and drops it. Errors are logged through Log when exception logging is on and become empty or
 * partial results, or null for getSchemas and getTables, instead of being thrown. Child relations
 * are built by calling getRelations again in parent mode for each dependent table.
 */
package welmeto.data.inspector.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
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

/**
 * Implements the Inspector contract for Oracle, answering each metadata request from the
 * SYS.ALL_*, ALL_* and USER_* dictionary views.
 */
public class OracleInspector extends Inspector {
  private static final String SELECT_TABLES = "select TABLE_NAME, OWNER from SYS.ALL_TABLES order by OWNER, TABLE_NAME";
  private static final String SELECT_VIEWS = "select VIEW_NAME, OWNER from SYS.ALL_VIEWS order by OWNER, VIEW_NAME";
  private static final String SELECT_SCHEMAS = "select USERNAME from SYS.ALL_USERS order by USERNAME";
  private static final String STORED_PROCS = "select OBJECT_NAME, OWNER from SYS.ALL_OBJECTS where upper(OBJECT_TYPE) = upper('PROCEDURE') order by OWNER, OBJECT_NAME";
  /**
   * Rows come back in SEQUENCE order, so the parameter list follows the declared argument order.
   */
  private static final String STORED_PROCS_ARGS = "select ARGUMENT_NAME, DATA_TYPE, CHAR_LENGTH from SYS.ALL_ARGUMENTS where OBJECT_NAME=? and OWNER=? order by SEQUENCE";
  /**
   * Yields five columns per table column: name, NULLABLE flag, data type, 'P' when the column
   * belongs to a primary key constraint (null otherwise), and the status of a BEFORE EACH ROW
   * INSERT trigger on that column, which getColumns reads as auto-increment when it is ENABLED;
   * the trigger lookup reads USER_ views, so it only sees triggers owned by the connected user.
   */
  private static final String SELECT_COLUMNS = "SELECT c.COLUMN_NAME, c.NULLABLE, c.DATA_TYPE, "+
      //The following line gets the primary key type
      "(select distinct tc.constraint_type from all_constraints tc " +
      " inner join all_cons_columns ccu on ccu.constraint_name=tc.constraint_name " +
      " where tc.constraint_type='P' and c.table_name=ccu.table_name and c.column_name=ccu.column_name), " +
      //The following line gets the Auto Increment info
      "(select ut.STATUS from USER_TRIGGERS ut, USER_TRIGGER_COLS utc where ut.TABLE_NAME=c.TABLE_NAME and utc.TABLE_NAME=ut.TABLE_NAME "+" and ut.TRIGGER_TYPE='BEFORE EACH ROW' and ut.TRIGGERING_EVENT='INSERT' and utc.COLUMN_NAME=c.COLUMN_NAME) "+
      "FROM ALL_TAB_COLS c "+" WHERE c.TABLE_NAME= ? AND OWNER= ?";
  public static final String AS_SYS_DBA = " as SYSDBA";

  private String datasource;
  private String userId;
  private String password;
  private String port;
  private String sid;

  /**
   * Holds one connection per thread, so threads never share a connection; openConnection fills or
   * replaces it and closeConnection removes it.
   */
  private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

  public OracleInspector( String datasource, String port, String userId, String password, String sid ) {
    this.datasource = datasource;
    this.userId = userId;
    this.password = password;
    this.port = port;
    this.sid = sid;

    // getConnectionString puts datasource right after "@", and the thin URL form needs "//host"
    // there; for example "dbhost" becomes "//dbhost".
    if ( !this.datasource.startsWith( "//" ) )
      this.datasource = "//" + this.datasource;
  }

  /**
   * Returns this thread's cached connection when it is open and its metadata URL equals the one
   * built for database; otherwise it closes any open old connection, opens a new one and caches
   * it.
   */
  public Connection openConnection( String database ) throws Exception {
    // Changes the default locale for the whole JVM, not just for this connection.
    Locale.setDefault( Locale.ENGLISH );
    String connectionURL = getConnectionString(database);
    // Loads the Oracle driver class so that DriverManager can resolve the jdbc:oracle:thin URL.
    Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
    Connection conn = connection.get();
    
    if (conn == null || conn.isClosed() || !conn.getMetaData().getURL().equals(connectionURL))
    {
       // Switching to another database closes the previous connection before replacing it, so the
       // thread never holds two.
       if (conn != null && !conn.isClosed())
         conn.close();
       conn = DriverManager.getConnection(connectionURL);
    }
    
    connection.set(conn);
    return conn;
  }

  public void closeConnection() {
    Connection conn = connection.get();

    try
    {
      if ( conn != null && !conn.isClosed() )
        conn.close();
    }
    catch( SQLException e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    // Runs even when closing failed, so the next openConnection on this thread always opens a
    // fresh connection.
    connection.remove();
  }

    /**
     * Returns null only when opening the connection fails; a failing query inside
     * getStringCollection still yields an empty or partial list.
     */
    public List<String> getSchemas( String database )
    {
        try
        {
            Connection conn = openConnection( database );
            return getStringCollection( conn, SELECT_SCHEMAS );
        }
        catch( Exception e )
        {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
                Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );

            return null;
        }
    }

    @Override
    public String getConnectionString(String database) {
        // Example: user "u", password "p", datasource "//host", port "1521" and database "ORCL"
        // give "jdbc:oracle:thin:u/p@//host:1521/ORCL".
        return "jdbc:oracle:thin:" + userId + "/" + password + "@" + datasource + ":" + port + "/" + database;
    }

    @Override
    public List<String> getDatabases()
    {
        // The database list is always exactly the one SID given to the constructor.
        List<String> databases = new ArrayList<String>();
        databases.add(sid);
        return databases;
    }

  public List<String> getTables( String database ) {
    try {
      Connection conn = openConnection( database );
      return getStringCollection( conn, SELECT_TABLES );
    } catch (Exception e) {
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log(ILoggingConstants.EXCEPTION, e.getMessage());
    }
    return null;
  }

  /**
   * Tables are added first with type 0, then views with type 1; if a query fails, the rows read
   * before the failure are still returned.
   */
  public List<TableInfo> getTableInfos( String database ) {
       List<TableInfo> returnArray = new ArrayList<TableInfo>();
    try {
      Connection conn = openConnection( database );
      Statement statement = conn.createStatement();
      ResultSet resultSet = statement.executeQuery( SELECT_TABLES );

      while( resultSet.next() )
          returnArray.add( new TableInfo(resultSet.getString(1),resultSet.getString(2), 0));
      statement.close();

      statement = conn.createStatement();
      resultSet = statement.executeQuery( SELECT_VIEWS );

      while( resultSet.next() )
          returnArray.add( new TableInfo(resultSet.getString(1),resultSet.getString(2), 1));
      statement.close();
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

       return returnArray;
  }

  /**
   * Collects the first column of every row; on failure it logs and returns what was read so far,
   * never null.
   */
  private List<String> getStringCollection( Connection conn, String query ) {
    List<String> collection = new ArrayList<String>();

    try {
      Statement statement = conn.createStatement();
      ResultSet resultSet = statement.executeQuery( query );

      while( resultSet.next() )
        collection.add( resultSet.getString( 1 ) );
      statement.close();
    }
    catch( Exception e ) {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return collection;
  }

  @Override
  public ColumnInfo[] getColumns( String database, String schemaName, String table )
  {

    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    try{

      Connection conn = openConnection( database );
      PreparedStatement preparedStatement = conn.prepareStatement(SELECT_COLUMNS);
      // The table name binds the first placeholder and the schema binds OWNER, matching the order
      // in SELECT_COLUMNS.
      preparedStatement.setString( 1, table );
      preparedStatement.setString( 2, schemaName );
      ResultSet resultSet = preparedStatement.executeQuery();
      while ( resultSet.next() )
      {
        ColumnInfo column = new ColumnInfo();
        column.name = resultSet.getString( 1 );
        // NULLABLE holds 'Y' or 'N'; anything other than 'Y' in either case counts as not
        // nullable.
        column.isNullable = "y".equalsIgnoreCase((resultSet.getString( 2 ))) ? true : false;
        column.dataTypeInfo = processDataType (resultSet.getString( 3 ) );
        String keyTypeString = resultSet.getString( 4 );
        // The subquery gives null when the column is in no primary key, so null or empty maps
        // straight to "NONE".
        column.keyType =  (keyTypeString != null && !keyTypeString.equals("")) ? processKeyType(keyTypeString) :"NONE";
        column.isAutoIncrement = ("ENABLED".equals(resultSet.getString( 5 ))) ? true : false;
  

        columns.add( column );
      }
      preparedStatement.close();

    }

    catch( Throwable e ){

      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Error in getColumns", e );

    }

    // Copies the list into an array; after an error it holds only the columns read before it,
    // possibly none.
    ColumnInfo[] returnArray = new ColumnInfo[columns.size()];

    for (int i = 0; i < columns.size(); i++)
      returnArray[i] = columns.get(i);

    return returnArray;
  }



  /**
   * Wraps the raw Oracle type name as is; no length, precision or scale is parsed.
   */
  private ColumnDataTypeInfo processDataType(String dataTypeStr)
  {
    ColumnDataTypeInfo typeInfo = new ColumnDataTypeInfo();
    typeInfo.dataType = dataTypeStr;

    return typeInfo;

  }

  private String processKeyType(String keyTypeStr)
  {
    // Lower-casing lets the 'P' returned by the query match; every other value maps to "NONE".
    keyTypeStr = keyTypeStr.toLowerCase();
   if (keyTypeStr.equals("p"))
            return "PRIMARY";
  
   else
     return "NONE";
  
  
  }

  @Override
  protected String getParameterName( String columnName )
  {
    // Oracle bind variables use a colon prefix, so column "ID" becomes ":ID".
    return ":" + columnName;
  }

  /**
   * Returns one map per row, keyed by column label with values read as strings; count above zero
   * caps the rows with setMaxRows, while zero or less reads them all.
   */
  @Override
  public List<Map<String, String>> getData( String database, TableInfo tableInfo, int count )
  {
    List<Map<String, String>> array = new ArrayList<Map<String, String>>();
    try
    {
      Connection conn = openConnection( database );
      // quoted identifiers: embedded double quotes are doubled
      String query = "select * from \"" + tableInfo.SchemaName.replace( "\"", "\"\"" ) + "\".\"" + tableInfo.Name.replace( "\"", "\"\"" ) + "\"";

      Statement statement = conn.createStatement();
      if ( count > 0 )
        statement.setMaxRows( count );
      ResultSet resultSet = statement.executeQuery( query );
      ResultSetMetaData meta = resultSet.getMetaData();

      // An empty result still yields one map with every column label set to "", so callers learn
      // the column names.
      if ( !resultSet.next() ) {
        Map<String, String> hashmap = new HashMap<String, String>();
        for ( int i = 0; i < meta.getColumnCount(); i++ )
          hashmap.put(meta.getColumnLabel(i + 1), "");
        array.add( hashmap );
        statement.close();
        return array;
      }

      // The first row was already consumed by the next() check above, so it is read here before
      // the loop fetches the rest.
      Map<String, String> hashmap;
      hashmap = new HashMap<String, String>();
      for ( int i = 0; i < meta.getColumnCount(); i++ )
        hashmap.put(meta.getColumnLabel(i + 1), resultSet.getString(i + 1));
      array.add( hashmap );

      while( resultSet.next() ) {
        hashmap = new HashMap<String, String>();
        for ( int i = 0; i < meta.getColumnCount(); i++ )
          hashmap.put(meta.getColumnLabel(i + 1), resultSet.getString(i + 1));
        array.add( hashmap );
      }
      statement.close();

    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return array;
  }

  /**
   * "Parent" returns the foreign keys declared on table, each with its referenced table and
   * columns; any other relationType returns the foreign keys of other tables that point at this
   * table's primary key.
   */
  public List<RelationInfo> getRelations( String database, String table, String tableSchema, String relationType )
  {
    ArrayList<RelationInfo> relations = new ArrayList<RelationInfo>();
    try
    {
      Connection conn = openConnection( database );
      if (relationType.equals("Parent")) {
        Hashtable<String, RelationInfo> mappedRelations= new Hashtable<String, RelationInfo>();
        // Lists each foreign key's columns on this table in POSITION order, so a key's column list
        // index equals its position minus one.
        String query =
                "select distinct CO.CONSTRAINT_NAME, CO.R_OWNER, CO1.COLUMN_NAME, "+
                        " CO1.POSITION from (USER_CONSTRAINTS CO INNER JOIN USER_CONS_COLUMNS CO1 ON CO.TABLE_NAME = CO1.TABLE_NAME AND "+
                        "CO.CONSTRAINT_NAME = CO1.CONSTRAINT_NAME) LEFT OUTER JOIN "+
                        "USER_IND_COLUMNS IDX2 ON CO.R_CONSTRAINT_NAME = IDX2.INDEX_NAME where CO.CONSTRAINT_TYPE = 'R' AND CO.TABLE_NAME = ? AND CO.OWNER = ? order by CO1.POSITION" ;

        PreparedStatement statement = conn.prepareStatement( query );
        statement.setString( 1, table );
        statement.setString( 2, tableSchema );
        ResultSet listings = statement.executeQuery();
        while ( listings.next() ) {
            String fkName = listings.getString(1);
            // Rows are grouped by constraint name; a multi-column key gets one RelationInfo whose
            // columns are appended in position order.
            if (!mappedRelations.containsKey(fkName)){
                mappedRelations.put(fkName, new RelationInfo(table,tableSchema,fkName,relationType));
             }
            mappedRelations.get(fkName).Columns.add(new RelationColumnInfo(listings.getString(3),""));
        }
        statement.close();
        listings.close();

      // For one foreign key, fetches the columns of the constraint it references, in position
      // order, along with that constraint's table and owner.
      query = "select CONSTRAINT_NAME, COLUMN_NAME, POSITION, TABLE_NAME, OWNER from USER_CONS_COLUMNS" +
                " where CONSTRAINT_NAME = ( SELECT R_CONSTRAINT_NAME  FROM USER_CONSTRAINTS t2" +
                " Where t2.CONSTRAINT_NAME = ? ) order by POSITION " ;
        PreparedStatement preparedStatement = conn.prepareStatement(query);
        for (RelationInfo relation:mappedRelations.values())
        {
          preparedStatement.setString(1, relation.ForeignKey);
            listings = preparedStatement.executeQuery();

            while ( listings.next() )
            {
                // The referenced column at position n is paired with the foreign key's nth column;
                // for example key columns (A, B) referencing (X, Y) give A to X and B to Y.
                relation.Columns.get((int) (listings.getLong(3) - 1) ).RelatedColumnName = listings.getString(2);
                relation.RelatedTableName = listings.getString(4);
                relation.RelatedSchemaName = listings.getString(5);
            }
            relations.add(relation);
            statement.close();
            listings.close();
        }
        preparedStatement.close();
      }
    else {
            ArrayList<AbstractMap.SimpleImmutableEntry<String,String>> dependentTables = new ArrayList<AbstractMap.SimpleImmutableEntry<String,String>>();

            // Finds the tables whose foreign keys reference the primary key constraint of table in
            // tableSchema.
            String query = "select TABLE_NAME, OWNER from USER_CONSTRAINTS where R_CONSTRAINT_NAME=(select CONSTRAINT_NAME from USER_CONSTRAINTS where TABLE_NAME=? and OWNER=? and CONSTRAINT_TYPE='P') order by TABLE_NAME, OWNER";
            PreparedStatement statement = conn.prepareStatement( query );
            statement.setString( 1, table );
            statement.setString( 2, tableSchema );
            ResultSet listings = statement.executeQuery();
            // All dependent tables are read and the statement closed before recursing, because
            // each recursive call reuses this thread's connection.
            while( listings.next() )
            {
                dependentTables.add(new AbstractMap.SimpleImmutableEntry<String, String>(listings.getString(1), listings.getString(2)));
            }
            statement.close();
             
            for (AbstractMap.SimpleImmutableEntry<String,String> childTable :dependentTables)
            {
                // Reuses parent mode on the child table, then keeps only the keys whose referenced
                // table name equals this table.
                List<RelationInfo> relationsInfos = getRelations(database,childTable.getKey(),childTable.getValue(),"Parent");

                for (RelationInfo relationInfo :relationsInfos)
                {
                    if (relationInfo.RelatedTableName.equals(table)) {
                            RelationInfo childRelation = new RelationInfo(table,tableSchema,relationInfo.ForeignKey,"Child");
                            childRelation.RelatedTableName = childTable.getKey();
                            childRelation.RelatedSchemaName = childTable.getValue();
                            for (int k = 0; k <relationInfo.Columns.size(); k++) {
                                RelationColumnInfo relationColumnInfo =relationInfo.Columns.get(k);
                                // The constructor arguments are swapped so each column pair is
                                // seen from this table's side: the referenced column here first,
                                // the child's foreign key column second.
                                childRelation.Columns.add(new RelationColumnInfo(relationColumnInfo.RelatedColumnName,relationColumnInfo.ColumnName));
                            }

                            relations.add(childRelation);
                        }

                }
            }
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    return relations;
  }

  @Override
  public List<StoredProcedureInfo> getStoredProcedures( String database )
  {
    ArrayList<StoredProcedureInfo> storedProcedureList = new ArrayList<StoredProcedureInfo>();

    try
    {
      Connection conn = openConnection( database );
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery( STORED_PROCS );

      while( listings.next() )
        storedProcedureList.add( new StoredProcedureInfo( listings.getString( 1 ), listings.getString( 2 ) ) );

      statement.close();

      // Issues one argument query per procedure; a failure partway leaves later procedures without
      // parameters while the list is still returned.
      for( StoredProcedureInfo storedProcedure : storedProcedureList )
        storedProcedure.Parameters = getStoredProcedureParameters( conn, storedProcedure.Name, storedProcedure.SchemaName );
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return storedProcedureList;
  }

  /**
   * Builds the result from the given name and schema without checking that the procedure exists,
   * so an unknown one comes back with an empty parameter list.
   */
  public StoredProcedureInfo getStoredProcedureInfo( String specificName, String schema, String database )
  {
    StoredProcedureInfo storedProcedureInfo = new StoredProcedureInfo( specificName, schema );

    try
    {
      Connection conn = openConnection( database );
      storedProcedureInfo.Parameters = getStoredProcedureParameters( conn, specificName, schema );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return storedProcedureInfo;
  }

  /**
   * Lets SQLException reach the caller, which logs it; both callers catch it.
   */
  private ArrayList<ParameterInfo> getStoredProcedureParameters( Connection conn, String name, String schemaName ) throws SQLException
  {
    ArrayList<ParameterInfo> parameters = new ArrayList<ParameterInfo>();

    PreparedStatement preparedStatement = conn.prepareStatement( STORED_PROCS_ARGS );
    preparedStatement.setString(1, name);
    preparedStatement.setString(2, schemaName);
    ResultSet listings = preparedStatement.executeQuery();
    DataTypeInfo dataType;
    while( listings.next() )
    {
      // The row without a name is no argument: it stands for an empty argument list, or for the
      // return value of a function.
      if( listings.getString( 1 ) == null )
        continue;

      // A null or empty CHAR_LENGTH gives a type without length; otherwise the length is kept, for
      // example VARCHAR2 with CHAR_LENGTH 30 gives a type of VARCHAR2 and length 30.
      if ( listings.getString( 3 ) == null || listings.getString( 3 ).length() == 0 )
        dataType = new DataTypeInfo( listings.getString( 2 ) );
      else
        dataType = new DataTypeInfo( listings.getString( 2 ), listings.getInt( 3 ) );
      parameters.add( new ParameterInfo( listings.getString( 1 ), dataType ) );
    }

    preparedStatement.close();

    return parameters;
  }
}
