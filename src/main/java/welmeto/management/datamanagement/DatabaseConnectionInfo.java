/*
 * Names a database on a server connection; the connection starts empty so its fields can be set
 * directly.
 */
package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

public class DatabaseConnectionInfo implements IUseDirectFieldAccess
{
  public String Id;
  public String DatabaseName;
  public ServerConnectionInfo Connection;

  public DatabaseConnectionInfo()
  {
    Connection = new ServerConnectionInfo();
  }
}
