/*
 * Reads PostgreSQL catalog metadata (databases, schemas, tables and views, columns, foreign-key
 * relations, functions with their argument types) and sample rows over JDBC. Each query method
 * first calls openConnection, which keeps one Connection per thread in a ThreadLocal and replaces
 * it when a different database is asked for, so calls on one thread share a connection until
 * closeConnection drops it. Query failures are caught and their message logged when exception
 * logging is on. The method then returns what it collected so far, or null in the methods that
 * give up when no connection can be opened. getStoredProcedures lists functions, then fills each
 * one's parameters through getStoredProcedureParameterInfos on the same connection.
 */
package welmeto.data.inspector.postgresql;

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

public class PostgreSQLInspector extends Inspector
{
  /**
   * A default PostgreSQL install provides template1; it is used for the constructor's connection
   * and for listing databases, since both need some database to connect to before any user
   * database is known.
   */
  private static final String MASTER_DATABASE = "template1";
  /**
   * template0 is excluded because PostgreSQL by default refuses connections to it, so a caller
   * could not open it with openConnection.
   */
  private static final String SELECT_DATABASES = "select datname from pg_catalog.pg_database where datname!='template0'";
  /**
   * Returns three columns; getTables reads only the first, while getTableInfos reads all three.
   * Views are filtered out here and fetched separately through SELECT_VIEWS.
   */
  private static final String SELECT_TABLES = "SELECT TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE table_schema NOT IN ('pg_catalog', 'information_schema') AND TABLE_TYPE <> 'VIEW'";
  private static final String SELECT_VIEWS = "SELECT TABLE_NAME, TABLE_SCHEMA FROM INFORMATION_SCHEMA.VIEWS WHERE table_schema NOT IN ('pg_catalog', 'information_schema')";
  /**
   * Schemas are derived from the tables they contain, so a schema with no tables is not listed;
   * the GROUP BY collapses the one row per table into one row per schema.
   */
  private static final String SELECT_SCHEMAS = "SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES Where TABLE_SCHEMA not in('pg_catalog','pg_temp_x','pg_toast','information_schema') group by TABLE_SCHEMA";
  private static final String STORED_PROCS = "select routine_name, specific_schema from information_schema.routines where routine_type='FUNCTION' and specific_schema not in ('pg_catalog','pg_temp_x','pg_toast','information_schema') order by routine_name";

  private String hostname;
  private String port;
  private String userid;
  private String password;
  /**
   * One connection per calling thread, so threads sharing this inspector never share a Connection;
   * a thread that never calls closeConnection keeps its connection open.
   */
  private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

  /**
   * Connects to template1 right away, so an unreachable host or bad credentials make the
   * constructor throw; the opened connection belongs to the constructing thread only.
   */
  public PostgreSQLInspector( String hostname, String port, String userid, String password ) throws Exception
  {
    this.hostname = hostname;
    this.port = port;
    this.userid = userid;
    this.password = password;

    openConnection( MASTER_DATABASE );
  }

  public Connection openConnection(String database) throws Exception
  {
    // Sets the JVM-wide default locale on every call, which affects all other code in the process,
    // not just this class.
    Locale.setDefault( Locale.ENGLISH );

    String connectionURL = getConnectionString( database );
    // Loading the driver class lets DriverManager find a PostgreSQL driver for the jdbc:postgresql
    // URL below.
    Class.forName( "org.postgresql.Driver" ).newInstance();
    Connection conn = connection.get();
    // reuse the thread's connection only while it is open and points at the same database
    if( conn == null || conn.isClosed() || !conn.getMetaData().getURL().equals(connectionURL))
    {
      // The old connection must be closed before it is replaced, since the ThreadLocal holds only
      // one and the replaced one would otherwise stay open unreferenced.
      if( conn != null && !conn.isClosed() )
        conn.close();
      conn = DriverManager.getConnection( connectionURL );
    }

    connection.set(conn);
    return conn;
  }

  /**
   * Only the calling thread's connection is closed; close errors are logged rather than thrown,
   * and remove() makes the next openConnection start fresh.
   */
  public void closeConnection() {
    Connection conn = connection.get();
    try {
      if(conn != null && !conn.isClosed())
        conn.close();
    } catch (SQLException e) {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
    }
    connection.remove();
  }

  /**
   * Returns null only when openConnection throws; a failing schema query yields an empty or
   * partial list from getStringCollection instead.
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
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }
      
    return null;
  }

  @Override
  public String getConnectionString( String database )
  {
    // Embeds user and password as query parameters; openConnection compares this exact string with
    // the open connection's reported URL to decide on reuse.
    return "jdbc:postgresql://" + hostname + ":" + port + "/" + database + "?user=" + userid + "&password=" + password;
  }

  /**
   * Collects the first column of every row as a string; on a failure midway the rows read so far
   * are returned rather than an exception.
   */
  private ArrayList<String> getStringCollection( Connection conn, String query)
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
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return collection;
  }

  @Override
  public ArrayList<String> getDatabases()
  {
    try
    {
      // Listing databases needs no particular database, so the thread's connection is switched to
      // template1, replacing any connection it held to another database.
      Connection conn = openConnection( MASTER_DATABASE );

      return getStringCollection( conn, SELECT_DATABASES );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return null;
  }

  /**
   * Yields bare table names without schema, so equal names in two schemas appear twice; null only
   * when the connection cannot be opened.
   */
  public ArrayList<String> getTables( String database )
  {
    try
    {
      Connection conn = openConnection( database );

      return getStringCollection( conn, SELECT_TABLES );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return null;
  }

  /**
   * Runs the table query and then the view query, each in its own try, so one failing still leaves
   * the other's rows; tables come first in the list, views after them. The third TableInfo
   * argument is 0 for tables and 1 for views.
   */
  public List<TableInfo> getTableInfos(String database)
  {
    ArrayList<TableInfo> returnArray = new ArrayList<TableInfo>();

    Connection conn;

    try
    {
      conn = openConnection( database );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log(ILoggingConstants.EXCEPTION, e);

      // Returning null here, rather than an empty list, is what tells a caller the database could
      // not be reached.
      return null;
    }

    try
    {
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery(  SELECT_TABLES );

      while( listings.next() )
        returnArray.add( new TableInfo( listings.getString( 1 ), listings.getString(2), listings.getString(3).equals("VIEW") ? 1:0 ) );
    }
    catch(  Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    try
    {
      Statement statement = conn.createStatement();
      ResultSet listings = statement.executeQuery(  SELECT_VIEWS );

      while( listings.next() )
        returnArray.add( new TableInfo( listings.getString( 1 ), listings.getString(2),  1 ) );
    }
    catch(  Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return returnArray;
  }

  /**
   * Produces one ColumnInfo per row of information_schema.columns for the given schema and table,
   * in the order the database returns them; on a failure the columns read so far are returned. The
   * scalar subquery yields 'PRIMARY KEY' when the column takes part in a primary key constraint on
   * that table, and null otherwise.
   */
  @Override
  public ColumnInfo[] getColumns(String database, String schemaName, String table)
  {
    ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    ColumnInfo column;

    try
    {
      Connection conn = openConnection( database );
      String query = "select c.column_name, c.is_nullable, c.data_type, " +
          "    (select tc.constraint_type " +
          "     from information_schema.table_constraints tc " +
          "     inner join information_schema.constraint_column_usage ccu on ccu.constraint_name=tc.constraint_name and ccu.constraint_schema=tc.constraint_schema " +
          "         where tc.constraint_type='PRIMARY KEY' and c.table_schema=ccu.table_schema and c.table_name=ccu.table_name and c.column_name=ccu.column_name), " +
          "c.column_default, c.udt_name from information_schema.columns c where c.table_name = ? and c.table_schema=?";
      PreparedStatement statement = conn.prepareStatement( query );
      statement.setString( 1, table );
      statement.setString( 2, schemaName );
      ResultSet listings = statement.executeQuery();

      while( listings.next() )
      {
        column = new ColumnInfo();
        column.name = listings.getString( 1 );
        column.isNullable = listings.getString( 2 ).toLowerCase().equals( "yes" );
        // For array columns data_type is just "ARRAY", so udt_name is appended; an integer array
        // column becomes "ARRAY(_int4)".
        column.dataTypeInfo = processDataType(listings.getString(3).equals("ARRAY") ? (listings.getString(3) + "(" + listings.getString(6) + ")") : listings.getString(3));
        // A null or empty constraint column gives "NONE"; "PRIMARY KEY" from the subquery maps to
        // "PRIMARY" in processKeyType.
        column.keyType = ( listings.getString( 4 ) == null || listings.getString( 4 ).equals( "" ) ) ? "NONE" : processKeyType( listings.getString( 4 ) );
        String autoIncrementString = listings.getString( 5 );
        // Columns whose default calls nextval, as serial columns do with nextval('seq'::regclass),
        // are marked auto-increment; a null default counts as not auto-increment.
        column.isAutoIncrement = autoIncrementString != null && autoIncrementString.contains("nextval");
        columns.add( column );
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    ColumnInfo[] returnArray = new ColumnInfo[columns.size()];
    columns.toArray( returnArray );
    return returnArray;
  }

  /**
   * The type string is stored unchanged; no parsing of length or precision is done.
   */
  private ColumnDataTypeInfo processDataType( String dataTypeStr )
  {
    ColumnDataTypeInfo typeInfo = new ColumnDataTypeInfo();
    typeInfo.dataType = dataTypeStr;
    return typeInfo;
  }

  /* (non-Javadoc)
* @see welmeto.data.inspector.Inspector#getParameterName(java.lang.String)
*/
  @Override
  protected String getParameterName( String columnname )
  {
    // Named parameter placeholders are the column name with a colon prefix, so "id" becomes ":id".
    return ( ":" + columnname );
  }

  /**
   * The comparison is case-insensitive; any value other than "primary key" maps to "NONE".
   */
  private String processKeyType( String keyTypeStr )
  {
    keyTypeStr = keyTypeStr.toLowerCase();
    if( keyTypeStr.equals( "primary key" ) )
      return "PRIMARY";
    else
      return "NONE";
  }

  /**
   * Returns one map per row, keyed by column label with string values. A count of 0 or less reads
   * the whole table, and a duplicate column label keeps only the value of its last column. An
   * empty table yields one row of empty strings so callers still learn the column names.
   */
  @Override
  public List<Map<String, String>> getData( String database, TableInfo tableInfo, int count )
  {
    ArrayList<Map<String, String>> array = new ArrayList<Map<String, String>>();

    try
    {
      Connection conn = openConnection( database );
      // Embedded double quotes are doubled, so a"b becomes "a""b".
      String query = "SELECT * FROM \"" + tableInfo.SchemaName.replace( "\"", "\"\"" ) + "\".\"" + tableInfo.Name.replace( "\"", "\"\"" ) + "\"";
      Statement statement = conn.createStatement();
      if( count > 0 )
        statement.setMaxRows( count );
      ResultSet result = statement.executeQuery( query );
      ResultSetMetaData meta = result.getMetaData();

      // This next() consumes the first row, so the else branch must read that row before its loop
      // advances further.
      if( !result.next() )
      {
        // empty table: return a single row of blank values so the column names are still known
        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        for( int i = 0; i < meta.getColumnCount(); i++ )
          hashtable.put( meta.getColumnLabel( i + 1 ), "" );

        array.add( hashtable );
        return array;
      }
      else
      {
        // HashMap is used for data rows because result.getString returns null for SQL NULL, which
        // HashMap accepts and Hashtable would reject with a NullPointerException.
        HashMap<String, String> map = new HashMap<String, String>();

        for( int i = 0; i < meta.getColumnCount(); i++ )
          map.put( meta.getColumnLabel( i + 1 ), result.getString( i + 1 ) );

        array.add( map );

        while( result.next() )
        {
          HashMap<String, String> row = new HashMap<String, String>();

          for( int i = 0; i < meta.getColumnCount(); i++ )
            row.put( meta.getColumnLabel( i + 1 ), result.getString( i + 1 ) );

          array.add( row );
        }

      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return array;
  }

  /**
   * relationType "Parent" lists foreign keys declared on this table that point at other tables;
   * any other value lists foreign keys in other tables that point at this one. A null relationType
   * throws inside the try and yields an empty list. Rows are grouped by constraint name, so each
   * constraint appears once in first-seen order, with one RelationColumnInfo added per row.
   */
  public List<RelationInfo> getRelations( String database, String table, String tableSchema, String relationType )
  {
    List<RelationInfo> relations = new ArrayList<RelationInfo>();

    try
    {
      String query;

      if( relationType.equals( "Parent" ) )
      {
        query = "select tc.constraint_name as constraint_name, ccu.table_name as related_table_name, ccu.table_schema as related_schema_name, ccu.column_name as referenced_column_name, c.column_name " +
            " from INFORMATION_SCHEMA.table_constraints as tc, INFORMATION_SCHEMA.constraint_column_usage as ccu, pg_constraint as pc, INFORMATION_SCHEMA.columns as c " +
            "where tc.constraint_type='FOREIGN KEY' and tc.table_name=? " +
            "and tc.table_name=c.table_name " +
            "and tc.table_schema=? " +
            "and tc.table_schema=ccu.table_schema " +
            "and c.table_schema=ccu.table_schema " +
            "and tc.constraint_name=ccu.constraint_name " +
            "and pc.conname=ccu.constraint_name " +
            "and c.ordinal_position=pc.conkey[1]";
      }
      else
      {
        // Here related_table_name is the referencing table, referenced_column_name is that table's
        // column and column_name is this table's column. In both queries the first
        // RelationColumnInfo argument is therefore a column of the inspected table.
        query = "select tc.constraint_name as constraint_name, tc.table_name as related_table_name, tc.table_schema as related_schema_name, c.column_name as referenced_column_name, ccu.column_name " +
            "from INFORMATION_SCHEMA.constraint_column_usage as ccu, INFORMATION_SCHEMA.table_constraints as tc, pg_constraint as pc, INFORMATION_SCHEMA.columns as c " +
            "where ccu.table_name=? " +
            "and ccu.table_schema=? " +
            "and tc.table_name=c.table_name " +
            "and ccu.constraint_name=tc.constraint_name " +
            "and tc.constraint_type='FOREIGN KEY' " +
            "and tc.table_schema=ccu.table_schema " +
            "and pc.conname=ccu.constraint_name " +
            "and tc.table_schema=ccu.table_schema " +
            "and c.table_schema=ccu.table_schema " +
            "and c.ordinal_position=pc.conkey[1]";
      }

      Connection conn = openConnection( database );
      HashMap<String, RelationInfo> fkMap = new HashMap<String, RelationInfo>();

      PreparedStatement statement = conn.prepareStatement( query );
      statement.setString( 1, table );
      statement.setString( 2, tableSchema );
      ResultSet listings = statement.executeQuery();

      while( listings.next() )
      {
        String fk = listings.getString( 1 );

        if( !fkMap.containsKey( fk ) )
        {
          // Column 1 is constraint_name as well, so storing under it and reading back with fk use
          // the same key.
          fkMap.put( listings.getString( "constraint_name" ), new RelationInfo( table, tableSchema, fk, relationType ) );
          fkMap.get( fk ).RelatedTableName = listings.getString( "related_table_name" );
          fkMap.get( fk ).RelatedSchemaName = listings.getString( "related_schema_name" );
          relations.add( fkMap.get( fk ) );
        }

        fkMap.get( fk ).Columns.add( new RelationColumnInfo( listings.getString( "column_name" ), listings.getString( "referenced_column_name" ) ) );
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return relations;
  }

  /**
   * Returns the list of stored procedures on server
   *
   * @param database database name
   * @return list of stored procedures
   */
  @Override
  public ArrayList<StoredProcedureInfo> getStoredProcedures( String database )
  {
     ArrayList<StoredProcedureInfo> storedProcedureList = new ArrayList<StoredProcedureInfo>();

    try
    {
      Connection conn = openConnection( database );
      Statement statement = conn.createStatement();
      // The function rows are read fully before any parameter lookup, so the per-function queries
      // below never run while this result set is open.
      ResultSet listings = statement.executeQuery( STORED_PROCS );

      while(listings.next())
        storedProcedureList.add( new StoredProcedureInfo(listings.getString(1), listings.getString(2)) );

      statement.close();
      listings.close();

      // Parameter lookup matches by name and schema, so every function of one name in a schema
      // gets the combined parameters of all of them. An exception here ends the loop, leaving
      // later entries' Parameters as constructed while the list is still returned.
      for(StoredProcedureInfo storedProcedure : storedProcedureList)
        storedProcedure.Parameters = getStoredProcedureParameterInfos(conn, storedProcedure.Name, storedProcedure.SchemaName);
    }
    catch( Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
       Log.log( ILoggingConstants.EXCEPTION, e.getMessage());
      
    }

    return storedProcedureList;
  }

  /**
   * Returns more detailed information about stored procedure
   *
   * @param specificName specific name
   * @param schema schema
   * @param database database name
   * @return stored procedure info object
   */
  public StoredProcedureInfo getStoredProcedureInfo(String specificName, String schema, String database)
  {
    // Built before the lookup, so on any failure the caller still gets an object with name and
    // schema set and Parameters left as constructed.
    StoredProcedureInfo storedProcedureInfo = new StoredProcedureInfo(specificName, schema);

    try
    {
      Connection conn = openConnection( database );
      storedProcedureInfo.Parameters =  getStoredProcedureParameterInfos(conn, specificName, schema);
    }
    catch( Throwable exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, exception );
    }

    return storedProcedureInfo;
  }

  /**
   * Server provider specific method which returns Parameter Info on a stored procedure.
   *
   * @param conn database connection
   * @param specificName specific name of stored procedure
   * @param schema schema name of stored procedure
   * @return list of parameter info objects
   * @throws java.sql.SQLException
   */
  protected ArrayList<ParameterInfo> getStoredProcedureParameterInfos(Connection conn, String specificName, String schema) throws SQLException
  {
    // Parameters are produced per pg_proc row matching the name and schema, one per argument type
    // OID, in argument order. Names are matched by position, and a missing or empty name becomes
    // "arg" plus its index, so an unnamed third argument is "arg2". SQL errors propagate to the
    // caller, including an OID with no pg_type row, where reading the empty result fails.
    ArrayList<ParameterInfo> parameterInfos = new ArrayList<ParameterInfo>();

    String query = "SELECT p.proargtypes AS argstypes, p.proargnames AS argnames" +
        " FROM pg_proc p, pg_namespace n" +
        " WHERE proname = ? and n.oid = p.pronamespace" +
        " and n.nspname = ?";

    PreparedStatement argsStatement = conn.prepareStatement( query );
    argsStatement.setString( 1, specificName );
    argsStatement.setString( 2, schema );
    ResultSet argsListing = argsStatement.executeQuery();

    while(argsListing.next())
    {
        // proargtypes reads as space-separated type OIDs, e.g. "23 25" gives two lookups; it is
        // empty for a function without arguments.
        String argTypes = argsListing.getString("argstypes");
        String[] types = argTypes.isEmpty() ? new String[0] : argTypes.split(" ");
        // proargnames is null when none of the arguments are named
        Object argNames = argsListing.getObject("argnames");
        String[] names = argNames == null ? new String[0] : (String[])((java.sql.Array)argNames).getArray();
        for(int i = 0; i < types.length; i++)
        {
          // The OID comes from the space-split proargtypes text, so it is numeric text embedded as
          // a string literal.
          ResultSet typeListing = conn.createStatement().executeQuery("select typname, typlen from pg_type where pg_type.oid='"+types[i]+"'");
          typeListing.next();
          DataTypeInfo dataType;
          // typlen is a byte length, such as 4 for int4 or -1 for variable-length types like text;
          // the length is passed on only when the column reads as non-null and non-empty.
          if(typeListing.getString(2)!=null && !typeListing.getString(2).equals(""))
            dataType = new DataTypeInfo(typeListing.getString(1), typeListing.getInt(2));
          else
            dataType = new DataTypeInfo(typeListing.getString(1));
            
          parameterInfos.add( new ParameterInfo((i >= names.length || names[i] == null || names[i].equals(""))?("arg"+i):names[i], dataType) );
          typeListing.close();
       }
    }
    argsStatement.close();
    argsListing.close();

    return parameterInfos;
  }
}
