/*
 * Holds the connection details for one database and creates the matching IInspector for its type
 * code. getInspector builds the inspector on first use through createInspector and caches it on
 * the instance. The type field chooses the backend: MySQL, SQL Server, Oracle or PostgreSQL. Any
 * other code throws.
 */
package welmeto.data.inspector;

import welmeto.data.inspector.mssql.InspectorFactory;
import welmeto.data.inspector.mysql.MySQLInspector;
import welmeto.data.inspector.oracle.OracleInspector;
import welmeto.data.inspector.postgresql.PostgreSQLInspector;
import welmeto.util.UUID;
import welmeto.writer.IUseDirectFieldAccess;

public class DatabaseInfo implements IUseDirectFieldAccess
{
  /**
   * Codes stored in the type field; createInspector switches on them.
   */
  public static final int MYSQL = 0;
  public static final int MSSQL = 1;
  public static final int ORACLE = 2;
  public static final int POSTGRESQL = 3;

  public int DatabaseInfoType;

  public int type;
  public String hostname;
  public String port;
  public String username;
  public String id;
  public String password;
  public String sid;

  private IInspector inspector;

  public DatabaseInfo()
  {
  }

  public DatabaseInfo( int type, String hostname, String port, String username, String password, String SID )
  {
    this.type = type;
    this.hostname = hostname;
    this.port = port;
    this.username = username;
    this.password = password;
    // Each instance made by this constructor gets a fresh key from UUID; the no-arg constructor
    // leaves id null.
    this.id = new UUID().getKey();
    this.sid = SID;
  }

  /**
   * Creates the inspector at most once per instance, so later changes to host, port or credentials
   * do not rebuild it.
   */
  public IInspector getInspector() throws Exception
  {
    if( inspector == null )
      inspector = createInspector( this );

    return inspector;
  }

  /**
   * Only the Oracle case uses sid. The SQL Server case goes through InspectorFactory instead of a
   * constructor.
   */
  private static IInspector createInspector( DatabaseInfo dbInfo ) throws Exception
  {
    String password = dbInfo.password;

    switch( dbInfo.type )
    {
      case MYSQL:
        return new MySQLInspector( dbInfo.hostname, dbInfo.port, dbInfo.username, password );
      case MSSQL:
        return InspectorFactory.getInspector( dbInfo.hostname, dbInfo.port, dbInfo.username, password );
      case ORACLE:
        return new OracleInspector( dbInfo.hostname, dbInfo.port, dbInfo.username, password, dbInfo.sid );
      case POSTGRESQL:
        return new PostgreSQLInspector( dbInfo.hostname, dbInfo.port, dbInfo.username, password );
      default:
        throw new Exception( "unknown database type" );
    }
  }
}
