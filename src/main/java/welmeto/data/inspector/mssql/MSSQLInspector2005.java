/*
 * Specializes the SQL Server inspector for servers that expose the sys catalog views. It builds
 * the JDBC URL for the Microsoft driver, lists databases from master, and reads one table's column
 * metadata by joining INFORMATION_SCHEMA with sys.columns. It also builds the query for tables
 * whose foreign keys point at a given table. Opening connections, type and key mapping, and the
 * string-list helper come from the parent class, and failures are logged and become null or an
 * empty array.
 */
package welmeto.data.inspector.mssql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import welmeto.data.inspector.ColumnInfo;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class MSSQLInspector2005 extends MSSQLInspector
  {
    public MSSQLInspector2005( String hostname, String port, String userid, String password ) throws Exception
      {
        super( hostname, port, userid, password );
      }

    public String getConnectionString( String database )
      {
        // Credentials ride in the URL as user and password properties, and the database property
        // picks the catalog the connection starts in.
        return "jdbc:sqlserver://" + hostname + ":" + port + ";database=" + database + ";user=" + userid + ";password=" + password;
      }

    public List<String> getDatabases()
      {
        try
          {
            Connection conn = openConnection( "master" );
            return getStringCollection( conn, "select name from sys.databases" );
          }
        catch( Throwable e )
          {
            if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
              Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
            // Any failure, including a failed connection, yields null rather than an empty list.
            return null;
          }
      }

	public ColumnInfo[] getColumns( String database, String schema, String table )
	  {
	  	ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	  	try
	  	  {
	  	  	Connection conn = openConnection( database );
	  	  	// The scalar subquery gives the constraint type only for primary key columns and null
	  	  	// otherwise. The joins through sys.objects and sys.schemas tie the sys.columns match
	  	  	// to the requested schema, because OBJECT_NAME alone could match a same-named table in
	  	  	// another schema.
	  	  	String query = 
				"SELECT  c.COLUMN_NAME,  c.IS_NULLABLE,  c.DATA_TYPE,  "+
	  	  		"(SELECT tc.CONSTRAINT_TYPE  FROM INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE AS ccu " +
				"INNER JOIN         INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS tc ON ccu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME    " +
				"WHERE (c.TABLE_NAME = ccu.TABLE_NAME) AND          " +
				"(c.COLUMN_NAME = ccu.COLUMN_NAME) AND          " +
				"(tc.CONSTRAINT_TYPE = 'PRIMARY KEY') AND          " +
				"(tc.TABLE_NAME = c.TABLE_NAME) AND         " +
				"(tc.TABLE_SCHEMA = c.TABLE_SCHEMA) AND         " +
	  	  		"(ccu.CONSTRAINT_SCHEMA = c.TABLE_SCHEMA)) AS EXPR1,  " +
	  	  		"COALESCE (sysc.is_identity, 1, 0) AS EXPR2  " +
	  	  		"FROM INFORMATION_SCHEMA.COLUMNS AS c INNER JOIN   " +
	  	  		"sys.columns AS sysc ON c.TABLE_NAME = OBJECT_NAME(sysc.object_id) AND c.COLUMN_NAME = sysc.name " +
				"INNER JOIN sys.objects ON sys.objects.object_id = sysc.object_id " +
				"INNER JOIN sys.schemas ON sys.schemas.schema_id = sys.objects.schema_id "+
	  	  		"    AND sys.schemas.name = ? " +
	  	  		"WHERE (c.TABLE_NAME = ?    AND c.TABLE_SCHEMA = ?)"; 
	        
            PreparedStatement statement = conn.prepareStatement( query );
            // Placeholders bind in text order: the first sits in the sys.schemas join and the next
            // two in the WHERE clause, so the schema is bound twice.
            statement.setString( 1, schema );
            statement.setString( 2, table );
            statement.setString( 3, schema );
            ResultSet listings = statement.executeQuery();
            while( listings.next() )
              {
                ColumnInfo column = new ColumnInfo();
                column.name = listings.getString( 1 );
                column.isNullable = listings.getString( 2 ).toLowerCase().equals( "yes" );
                column.dataTypeInfo = processDataType( listings.getString( 3 ) );
                // A null from the subquery means the column is outside the primary key, so it
                // becomes NONE.
                column.keyType = listings.getString( 4 ) == null ? "NONE" : processKeyType( listings.getString( 4 ) );
                column.isAutoIncrement = "1".equals( listings.getString( 5 ) );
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

    protected String getDependentTablesQuery( String schema, String table )
      {
        // Lists each table, with its schema and object id, that owns a foreign key column pointing
        // at a column of the given table; DISTINCT folds several such columns into one row. The
        // names are inlined as literals, not bound.
        return "SELECT distinct sys.objects.name, schs.name  as schemaName, sys.objects.object_id " +
                "FROM sys.objects " +
                "INNER JOIN sys.columns ON sys.objects.object_id = sys.columns.object_id " +
                "INNER JOIN sys.schemas schs ON schs.schema_id = sys.objects.schema_id " + 
                "INNER JOIN sys.foreign_key_columns ON sys.columns.object_id = sys.foreign_key_columns.parent_object_id " +
                "AND sys.columns.column_id = sys.foreign_key_columns.parent_column_id " +
                "INNER JOIN sys.columns syscolumns2  ON sys.foreign_key_columns.referenced_object_id = syscolumns2.object_id " +
                "AND sys.foreign_key_columns.referenced_column_id = syscolumns2.column_id " +
                "INNER JOIN sys.objects sysobjects2 ON syscolumns2.object_id = sysobjects2.object_id  " + 
                "INNER JOIN sys.schemas schs2 ON schs2.schema_id = sysobjects2.schema_id " +
                "WHERE sysobjects2.name = '" + quoteLiteral( table ) + "' And "+"schs2.name = '"+quoteLiteral( schema )+"'";
	  }

    private static String quoteLiteral( String value )
      {
        // Doubles each single quote so the value stays inside the literal, e.g. O'Brien becomes
        // O''Brien; String.valueOf turns null into the text null.
        return String.valueOf( value ).replace( "'", "''" );
      }
  }
