/*
 * Chooses which SQL Server inspector to build. It opens a short-lived JDBC connection to the
 * master database, reads the server's @@version text and closes the connection, then returns an
 * MSSQLInspector2005 when that text contains "Microsoft SQL Server 2005" or " 10.", and a plain
 * MSSQLInspector otherwise.
 */
package welmeto.data.inspector.mssql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import welmeto.data.inspector.IInspector;

public class InspectorFactory
{
  public static IInspector getInspector( String hostname, String port, String userid, String password ) throws Exception
  {
    Connection connection = null;
    String connString = getConnectionString( hostname, port, userid, password, MSSQLInspector.MASTER_DB );

    Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver" ).newInstance();
    connection = DriverManager.getConnection( connString );

    Statement command = connection.createStatement();
    ResultSet result = command.executeQuery( "select @@version" );
    // select @@version yields one row with one text column, so only the first row's first column
    // is read.
    result.next();
    String sqlVersion = result.getString( 1 );
    
    connection.close();
    // The plain inspector is chosen only when neither substring is found.
    if( sqlVersion.indexOf( "Microsoft SQL Server 2005" ) == -1 && sqlVersion.indexOf( " 10." ) == -1 )
    {
      return new MSSQLInspector(hostname, port, userid, password);
    }
    else
    {
      return new MSSQLInspector2005(hostname, port, userid, password);
    }
  }

  public static String getConnectionString( String hostname, String port, String userid, String password, String database )
  {
    return "jdbc:sqlserver://" + hostname + ":" + port + ";database=" + database + ";user=" + userid + ";password= " + password;
  }
}
