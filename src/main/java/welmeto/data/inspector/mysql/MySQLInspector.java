/*
 * Reads MySQL catalog metadata, mostly from information_schema: databases, tables and views,
 * column definitions with their foreign keys, sample rows, stored procedures with their
 * parameters, and foreign key relations in either direction. Each thread keeps one connection in a
 * ThreadLocal. openConnection reuses it while it is open and has the same URL, and replaces it
 * when another database is asked for, so closeConnection ends a thread's use. Foreign key lookups
 * open and close a connection of their own instead. Most public methods log a failure and return
 * null or what was collected so far rather than throwing.
 */
package welmeto.data.inspector.mysql;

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
import welmeto.data.inspector.ForeignKeyData;
import welmeto.data.inspector.Inspector;
import welmeto.data.inspector.ParameterInfo;
import welmeto.data.inspector.RelationColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class MySQLInspector extends Inspector
  {
	private String hostname;
	private String userid;
	private String password;
	/**
	 * The default is always overwritten by the constructor, even with null.
	 */
	private String port = "3306";
	
	/**
	 * One connection per thread, so concurrent callers never share a Connection through this
	 * inspector.
	 */
	private final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();
    public MySQLInspector( String hostname, String port, String userid, String password ) throws Exception
	  {
		this.hostname = hostname;
		this.port = port;
		this.userid = userid;
		this.password = password;
		// Opening information_schema here makes a bad host or bad credentials fail the constructor
		// instead of a later call.
		openConnection( "information_schema" );
	  }

	public Connection openConnection( String database ) throws Exception
	{
		String connectionURL = getConnectionString( database );
    	// Loading the driver class lets DriverManager find a driver for the jdbc:mysql URL.
    	Class.forName( "com.mysql.jdbc.Driver" ).newInstance();

		Connection conn = connection.get();

		// reuse the thread's connection only while it is open and points at the same database
		if( conn == null || conn.isClosed() || !conn.getMetaData().getURL().equals( connectionURL ) )
		{
			// Switching databases closes the thread's previous connection, so a Connection
			// obtained earlier on this thread is closed once another database is opened.
			if( conn != null && !conn.isClosed() )
				conn.close();
			conn = DriverManager.getConnection( getConnectionString( database ) );
		}

		connection.set( conn );

		return conn;
	}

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

		// Removing the entry makes the next openConnection on this thread create a new connection.
		connection.remove();
	}

	public List<String> getSchemas( String database )
	{
		List<String> schemas = new ArrayList<String>();
		// In MySQL a schema and a database are the same thing, so the only schema is the database
		// itself.
		schemas.add( database );
		return schemas;
	}

    public String getConnectionString( String database )
	  {
        // zeroDateTimeBehavior=convertToNull makes Connector/J return null for zero dates such as
        // 0000-00-00 instead of throwing; credentials travel as URL parameters.
        return "jdbc:mysql://" + hostname + ":" + port + "/" + database + "?zeroDateTimeBehavior=convertToNull&user=" + userid + "&password=" + password;
	  }
	
	public List<String> getDatabases()
	  {
	  	try
	  	  {
	      	Connection conn = openConnection( "information_schema" );
	        // SCHEMATA needs no qualifier because the connection's current database is
	        // information_schema.
	        return getStringCollection( conn, "SELECT SCHEMA_NAME FROM SCHEMATA" );
	  	  }
	  	catch( Exception e )
		  {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
		  }
	  	return null;
	  }

    public List<Map<String, String>> getData( String database, TableInfo tableInfo, int count )
      {
        List<Map<String, String>> array = new ArrayList<Map<String, String>>();
        Map<String, String> map;

        try
          {
            Connection conn = openConnection( database );

            // Backticks quote both names and quoteIdentifier doubles any backtick inside them; a
            // count of 10 gives LIMIT 0,10, the first ten rows.
            String query = "SELECT * FROM `" + quoteIdentifier( tableInfo.SchemaName ) + "`.`" + quoteIdentifier( tableInfo.Name ) + "` LIMIT 0," + count + ";";

            Statement statement = conn.createStatement();
            ResultSet result = statement.executeQuery( query );
            ResultSetMetaData meta = result.getMetaData();

            // an empty table still yields one row holding the column names with empty values
            if( !result.next() )
              {
                map = new Hashtable<String, String>();

                for( int i = 0; i < meta.getColumnCount(); i++ )
                  map.put( meta.getColumnLabel( i + 1 ), "" );

                array.add( map );

                return array;
              }
            else
              result.previous();

            while( result.next() )
              {
                // A HashMap is used here because getString returns null for SQL NULL and a
                // Hashtable rejects null values; the empty-table row above holds only empty
                // strings.
                map = new HashMap<String, String>();

                for( int i = 0; i < meta.getColumnCount(); i++ )
                  map.put( meta.getColumnLabel( i + 1 ), result.getString( i + 1 ) );

                array.add( map );
              }


          }
        catch( Exception e )
          {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
          }

        // On failure the rows already read are returned, possibly none.
        return array;
      }

    /**
     * Returns null on failure, whereas getTableInfos returns an empty list.
     */
    public List<String> getTables( String database )
	  {
	  	try
	  	  {
            Connection conn = openConnection( "information_schema" );
	  	    // The database name is bound as a parameter, so quotes in it need no escaping.
	  	    return getStringCollection( conn, "SELECT TABLE_NAME FROM TABLES WHERE TABLE_SCHEMA = ?", database );
	  	  }
	  	catch( Exception e )
		  {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
		  }
	  	return null;
	  }

    public List<TableInfo> getTableInfos( String database )
	  {
	  	ArrayList<TableInfo> returnArray = new ArrayList<TableInfo>();
	  	String query = "SELECT TABLE_NAME, TABLE_TYPE FROM TABLES WHERE TABLE_SCHEMA = ?";
	  	
	  	try
	  	  {
            Connection conn = openConnection( "information_schema" );
            
            PreparedStatement statement = conn.prepareStatement( query );
            statement.setString( 1, database );
            ResultSet listings = statement.executeQuery();
            
            while( listings.next() )
                returnArray.add( new TableInfo( listings.getString( 1 ), database, "VIEW".equals( listings.getString( 2 ) ) ? 1 : 0  ) );
	  	  }
	  	catch( Exception e )
		  {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
		  }

	  	return returnArray;
	  }
	
	public ColumnInfo[] getColumns( String database, String schemaName, String table )
	  {
	  	ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	  	
	  	try
	  	  {
	  	    // Foreign keys are read first, on a separate connection, and keyed by column name for
	  	    // the lookup in the loop.
	  	    HashMap<String, ForeignKeyData> fKeys = getForeignKeys( database, table );
	  	  	Connection conn = openConnection( "information_schema" );
	  	    // Only the database argument filters table_schema; schemaName is not used, since a
	  	    // MySQL schema is the database.
	  	    String query = "select column_name, is_nullable, column_type, column_key, extra from columns where table_schema = ? and table_name = ?";

            PreparedStatement statement = conn.prepareStatement( query );
            statement.setString( 1, database );
            statement.setString( 2, table );
            ResultSet listings = statement.executeQuery();
            
            while( listings.next() )
              {
				String extra = listings.getString(5);
				ColumnInfo column = new ColumnInfo();
				column.name = listings.getString(1);
				column.isNullable = listings.getString(2).toLowerCase().equals("yes");
				column.dataTypeInfo = processDataType(listings.getString(3));
				// column_key is empty for unkeyed columns, which become NONE; other values such as
				// PRI, UNI or MUL go through processKeyType.
				column.keyType = listings.getString(4).equals("") ? "NONE" : processKeyType(listings.getString(4));
				// Only an extra of exactly auto_increment counts; an extra such as on update
				// CURRENT_TIMESTAMP does not.
				column.isAutoIncrement = "auto_increment".equals(extra);
                // A column without a foreign key gets null from the map.
                column.foreignKey = fKeys.get( column.name );
				// binary timestamps and timestamps maintained through CURRENT_TIMESTAMP are read-only
				column.setReadOnly("binaryTimestamp".equals(column.dataTypeInfo.dataType) ||
							"timestamp".equalsIgnoreCase(column.dataTypeInfo.dataType) && extra.toUpperCase().indexOf("CURRENT_TIMESTAMP") != -1);
                columns.add( column );
              }
	  	  }
	  	catch( Throwable e )
		  {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
		  }

	  	return columns.toArray( new ColumnInfo[ columns.size() ] );
	  }
	
	private HashMap<String, ForeignKeyData> getForeignKeys( String database, String table )
	  {
	  	// Rows of primary and unique keys have a null referenced_table_schema, so the last
	  	// condition keeps only foreign key columns.
	  	String query = "select referenced_table_schema, referenced_table_name, referenced_column_name, column_name from key_column_usage where table_schema = ? and table_name = ? and referenced_table_schema is not null";
		Connection mysqlConnection = null;
		HashMap<String, ForeignKeyData> fKeys = new HashMap<String, ForeignKeyData>();
	  	try
	  	  {
            Class.forName( "com.mysql.jdbc.Driver" ).newInstance();
		  	// A connection of its own, closed in finally, leaves the thread's cached connection
		  	// untouched.
		  	mysqlConnection = DriverManager.getConnection( getConnectionString( "information_schema" ) );

            PreparedStatement command = mysqlConnection.prepareStatement( query );
            command.setString( 1, database );
            command.setString( 2, table );

            ResultSet listings = command.executeQuery();
            
            while( listings.next() )
			  {
                ForeignKeyData foreignKeyData = new ForeignKeyData();
                foreignKeyData.database = listings.getString( 1 );
                foreignKeyData.table = listings.getString( 2 );
                foreignKeyData.column = listings.getString( 3 );

                String column = listings.getString( 4 );
                // A column in more than one foreign key keeps only the last row read.
                fKeys.put( column, foreignKeyData );
			  }
	  	  }
	  	catch( Exception e )
		  {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
			// Failure gives null, not an empty map.
			return null;
		  }
		finally
		  {
			if( mysqlConnection != null )
			  {
				try {
					mysqlConnection.close();
				}
				catch( SQLException ignore ) {}
			  }
		  }

	  	return fKeys;
	  }

    private ForeignKeyData getForeignKey( String database, String table, String column )
      {
        String query = "select referenced_table_schema, referenced_table_name, referenced_column_name  from key_column_usage " +
                "where table_schema = ? and table_name = ? and column_name = ?" +
                " and referenced_table_schema is not null";

        Connection mysqlConnection = null;

        try
          {
            Class.forName( "com.mysql.jdbc.Driver" ).newInstance();
            mysqlConnection = DriverManager.getConnection( getConnectionString( "information_schema" ) );

            PreparedStatement command = mysqlConnection.prepareStatement( query );
            command.setString( 1, database );
            command.setString( 2, table );
            command.setString( 3, column );

            ResultSet listings = command.executeQuery();

            // No row means the column references nothing.
            if( !listings.next() )
              return null;

              listings.first();

            ForeignKeyData foreignKeyData = new ForeignKeyData();
            foreignKeyData.database = listings.getString( 1 );
            foreignKeyData.table = listings.getString( 2 );
            foreignKeyData.column = listings.getString( 3 );

            mysqlConnection.close();
            return foreignKeyData;

          }
        catch( Exception e )
          {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );

            return null;
          }
        finally
          {
            if( mysqlConnection != null )
              {
                try {
                    mysqlConnection.close();
                }
                catch( SQLException ignore ) {}
              }
          }
      }

	private ColumnDataTypeInfo processDataType( String dataTypeStr )
	  {
        ColumnDataTypeInfo typeInfo = new ColumnDataTypeInfo();

        String dataTypeTruncated = dataTypeStr;
        // Examples: varchar(255) gives varchar with size 255; decimal(10,2) fails the plain parse
        // and gives decimal with size 10; enum('a','b') gives values a and b with isEnumerable
        // set; a type without parentheses keeps the default size.
        int index = dataTypeStr.indexOf( '(' );


        if( index != -1 )
          {
            dataTypeTruncated = dataTypeStr.substring( 0, index );

            int endIndex = dataTypeStr.indexOf( ')', index );
            String content = dataTypeStr.substring( index + 1, endIndex );

            // a quoted content is the value list of an enum or set; "precision,scale" gives the precision as size
            try
              {
                typeInfo.size = Integer.parseInt( content );
              }
            catch( Exception e )
              {
                if( !content.startsWith( "'" ) )
                  typeInfo.size = Integer.parseInt( content.split( "," )[ 0 ].trim() );
                else
                  {
                    String[] values = content.split( "," );

                    for( int i = 0; i < values.length; i++ )
                      values[ i ] = values[ i ].replaceAll( "'", "" );

                    typeInfo.values = values;
                    typeInfo.isEnumerable = true;
                  }
              }
          }

        typeInfo.dataType = dataTypeTruncated;

        // int(10) unsigned becomes uint; other unsigned types keep their base name.
        if( dataTypeStr.indexOf( "unsigned" ) != -1 )
          {
            if( typeInfo.dataType.equals( "int" ) )
              typeInfo.dataType = "uint";
          }
        else 
          {
            // Signed tinyint(1) becomes bit and any other signed tinyint becomes sbyte; unsigned
            // tinyint stays tinyint.
            if( typeInfo.dataType.equals( "tinyint" ) )
              {
                if( typeInfo.size == 1 )
                  typeInfo.dataType = "bit";
                else
                  typeInfo.dataType = "sbyte";
              }
          }

        return typeInfo;
	  }
	
	private String processKeyType( String keyTypeStr )
	  {
		// Matching ignores case; MUL, MySQL's marker for a non-unique index, maps to FULLTEXT, and
		// anything else to NONE.
		keyTypeStr = keyTypeStr.toLowerCase();
		if( keyTypeStr.equals( "pri" ) )
		  return "PRIMARY";
		else if( keyTypeStr.equals( "uni" ) )
		  return "UNIQUE";
		else if( keyTypeStr.equals( "mul" ) )
		  return "FULLTEXT";
		else
		  return "NONE";
	  }
	
	/**
	 * Collects the first column of every row; on error it logs and returns what was read so far,
	 * so the result is never null.
	 */
	private ArrayList<String> getStringCollection( Connection conn, String query )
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

	/**
	 * Same as the overload above, with the one placeholder bound to parameter.
	 */
	private ArrayList<String> getStringCollection( Connection conn, String query, String parameter )
	  {
	  	ArrayList<String> collection = new ArrayList<String>();
	  	try
	  	  {
            PreparedStatement statement = conn.prepareStatement( query );
            statement.setString( 1, parameter );
            ResultSet listings = statement.executeQuery();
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

	private static String quoteIdentifier( String name )
	  {
		// Doubling backticks keeps the name inside a backtick-quoted identifier; a null name
		// becomes the text null.
		return String.valueOf( name ).replace( "`", "``" );
	  }

	protected String getParameterName( String columnName )
	  {
		// Prefixes @, so a column id becomes @id.
		return "@" + columnName;
	  }

    public List<StoredProcedureInfo> getStoredProcedures( String database )
      {
        ArrayList<StoredProcedureInfo> storedProcedureList = new ArrayList<StoredProcedureInfo>();
        try
          {
            Connection conn = openConnection( database );
            // UPPER on both sides makes the schema match case-insensitive.
            PreparedStatement statement = conn.prepareStatement( "SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE' " +
		      "AND UPPER(ROUTINE_SCHEMA)=UPPER(?) " +
		      "ORDER BY SPECIFIC_NAME");
            statement.setString( 1, database );
	        ResultSet listings = statement.executeQuery();
	
            while( listings.next() )
              storedProcedureList.add( new StoredProcedureInfo( listings.getString( 1 ), database ) );

            // The listing is closed before the parameter queries run on the same connection.
            statement.close();
            listings.close();

	        for( StoredProcedureInfo storedProcedure : storedProcedureList )
	          storedProcedure.Parameters = getStoredProcedureParameters( conn, storedProcedure.Name, storedProcedure.SchemaName );
          }
        catch (Exception e)
          {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
          }

        return storedProcedureList;
      }

    public StoredProcedureInfo getStoredProcedureInfo( String specificName, String schema, String database )
	  {
		// The info is returned even when the parameter lookup fails, holding whatever Parameters
		// its constructor set.
		StoredProcedureInfo storedProcedureInfo = new StoredProcedureInfo( specificName, schema );

        try
          {
			Connection conn = openConnection( database );
			storedProcedureInfo.Parameters = getStoredProcedureParameters( conn, specificName, schema );
	      }
	    catch( Throwable exception )
		  {
		    if( Log.isLogging( ILoggingConstants.ERROR ) )
			  Log.log( ILoggingConstants.ERROR, "Unable to determine stored procedure parameters. This functionality was added in MySQL v. 5.2.6. Please consider upgrading" );

		    if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
		      Log.log( ILoggingConstants.EXCEPTION, exception );
          }

		return storedProcedureInfo;
	  }
	
	protected ArrayList<ParameterInfo> getStoredProcedureParameters( Connection conn, String specificName, String schema ) throws SQLException
	  {
	    ArrayList<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
	    DataTypeInfo dataType = null;

	    // ORDER BY ORDINAL_POSITION keeps the parameters in declaration order.
	    String query = "SELECT PARAMETER_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH " +
	      "FROM INFORMATION_SCHEMA.PARAMETERS " +
	      "WHERE SPECIFIC_NAME = ? " +
	      "AND SPECIFIC_SCHEMA = ? " +
	      "ORDER BY ORDINAL_POSITION";
        PreparedStatement statement = conn.prepareStatement( query );
        statement.setString( 1, specificName );
        statement.setString( 2, schema );
        ResultSet listings = statement.executeQuery();
        while( listings.next() )
		  {
			// CHARACTER_MAXIMUM_LENGTH is null for non-character types, which get a DataTypeInfo
			// without a length.
			if( null == listings.getString( 3 ) )
			  dataType = new DataTypeInfo( listings.getString( 2 ) );
			else
			  dataType = new DataTypeInfo( listings.getString( 2 ), listings.getInt( 3 ) );
			parameters.add( new ParameterInfo( listings.getString( 1 ), dataType ) );
		  }

        // Errors are not caught here; they reach the caller as SQLException.
        statement.close();
        listings.close();

		return parameters;
	  }

    public ArrayList<RelationInfo> getRelations( String database, String table, String tableSchema, String relationType )
      {
        ArrayList<RelationInfo> relations = new ArrayList<RelationInfo>();

        try
          {
            Connection conn = openConnection( "information_schema" );

            String query;
            // Parent finds foreign keys declared on this table; any other value finds keys in
            // other tables that reference it. The LEFT JOIN on tables supplies the related table
            // name: the referenced table for Parent, the referencing one otherwise, and null when
            // no table row matches.
            if( relationType.equals( "Parent" ) )
              query = "select kcu.constraint_name, tables.`TABLE_NAME` as related_table_name, kcu.referenced_column_name, " +
                      "kcu.column_name " +
                      "from key_column_usage as kcu " +
                      "LEFT JOIN tables on (tables.TABLE_SCHEMA = kcu.table_schema AND tables.TABLE_NAME = kcu.referenced_table_name) " +
                      "where kcu.table_schema = ? and kcu.table_name = ? and kcu.referenced_table_schema is not null";
            else
              query = "select kcu.constraint_name, tables.`TABLE_NAME` as related_table_name, kcu.referenced_column_name, " +
                      "kcu.column_name " +
                      "from key_column_usage as kcu " +
                      "LEFT JOIN tables on (tables.TABLE_SCHEMA = kcu.table_schema AND tables.TABLE_NAME = kcu.table_name) " +
                      "where kcu.table_schema = ? and kcu.referenced_table_name = ? " +
                      "and kcu.referenced_table_schema is not null";

            HashMap<String, RelationInfo> fkMap = new HashMap<String, RelationInfo>();

            PreparedStatement statement = conn.prepareStatement( query );
            // Both branches bind the database and then the table.
            statement.setString( 1, database );
            statement.setString( 2, table );
            ResultSet listings = statement.executeQuery();

            // one relation per constraint, collecting all of its column pairs
            while( listings.next() )
              {
                String fk = listings.getString( "constraint_name" );

                RelationInfo fkRelationInfo = fkMap.get( fk );

                if( fkRelationInfo == null )
                  {
                    fkRelationInfo = new RelationInfo( table, tableSchema, fk, relationType );
                    fkMap.put( fk, fkRelationInfo );
                    fkRelationInfo.RelatedTableName = listings.getString( "related_table_name" );
                    // The join matches on kcu.table_schema, so related tables are taken to be in
                    // the same database.
                    fkRelationInfo.RelatedSchemaName = database;
                    relations.add( fkRelationInfo );
                  }

                // a Child row pairs this table's column (the referenced one) with the child's, as the
                // other inspectors do
                boolean parent = relationType.equals( "Parent" );
                fkRelationInfo.Columns.add( new RelationColumnInfo( listings.getString( parent ? "column_name" : "referenced_column_name" ), listings.getString( parent ? "referenced_column_name" : "column_name" ) ) );
              }
          }
        catch( Throwable e )
          {
            // A null relationType throws at the equals call above and ends here, giving an empty
            // list.
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
          }

        return relations;
      }
  }
