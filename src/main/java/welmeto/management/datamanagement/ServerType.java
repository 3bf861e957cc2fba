/*
 * Describes a database server type with a display name and a default port chosen from its id.
 */
package welmeto.management.datamanagement;

import welmeto.data.inspector.DatabaseInfo;
import welmeto.writer.IUseDirectFieldAccess;

public class ServerType implements IUseDirectFieldAccess
{
  public String Name;
  public int Id;
  public String Port = "";

  public ServerType()
  {

  }

  /**
   * Known ids set a name and a default port; any other id gets 'Unknown Database' and keeps Port
   * as the empty string, and the no-arg constructor leaves Name null.
   */
  public ServerType( int databaseType )
  {
    Id = databaseType;

    switch( databaseType )
    {
      case DatabaseInfo.MSSQL :
        Port = "1433";
        Name = "Microsoft SQL Server";
        break;
      case DatabaseInfo.ORACLE :
        Name = "Oracle";
        Port = "1521";
        break;
      case DatabaseInfo.MYSQL :
        Port = "3306";
        Name = "MySQL";
        break;
      case DatabaseInfo.POSTGRESQL :
        Name = "PostgreSQL";
        Port = "5432";
        break;
      default :
        Name = "Unknown Database";
        break;
    }
  }
}
