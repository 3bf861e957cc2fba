package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * Database type id with its display name and default port.
 */
public class ServerType implements IUseDirectFieldAccess
{
  public String Name;
  public int Id;
  public String Port = "";

  public ServerType()
  {

  }

  /**
   * Unknown ids keep the empty default port and get a generic name.
   */
  public ServerType( int databaseType )
  {
    Id = databaseType;

    switch( databaseType )
    {
      case 1 :
        Port = "1433";
        Name = "Microsoft SQL Server";
        break;
      case 2 :
        Name = "Oracle";
        Port = "1521";
        break;
      case 0 :
        Port = "3306";
        Name = "MySQL";
        break;
      case 3 :
        Name = "PostgreSQL";
        Port = "5432";
        break;
      default :
        Name = "Unknown Database";
        break;
    }
  }
}
