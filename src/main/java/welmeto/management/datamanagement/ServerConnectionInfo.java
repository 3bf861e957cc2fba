/*
 * Holds database server connection settings and turns them into an inspector through DatabaseInfo.
 */
package welmeto.management.datamanagement;

import welmeto.data.inspector.DatabaseInfo;
import welmeto.data.inspector.IInspector;
import welmeto.writer.IUseDirectFieldAccess;

public class ServerConnectionInfo implements IUseDirectFieldAccess
{
  public ServerType Type;
  public String HostName;
  public Integer Port;
  public String UserName;
  public String Password;
  public String SID;

  public ServerConnectionInfo()
  {
    Type = new ServerType();
  }

  public static IInspector getInspector( ServerConnectionInfo connectionInfo ) throws Exception
  {
    // The type id is passed as the database type and the port as text; for example, 1433 becomes
    // '1433', and a null Port becomes an empty string.
    DatabaseInfo databaseInfo = new DatabaseInfo( connectionInfo.Type.Id, connectionInfo.HostName, connectionInfo.Port == null ? "" : connectionInfo.Port.toString(), connectionInfo.UserName, connectionInfo.Password, connectionInfo.SID );

    return databaseInfo.getInspector();
  }

  public IInspector getInspector() throws Exception
  {
    return getInspector( this );
  }
}
