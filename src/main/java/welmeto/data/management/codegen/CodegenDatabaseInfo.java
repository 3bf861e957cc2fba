/*
 * Holds one database connection for code generation, keeping the connection string as given and
 * turning a DatabaseInfo server code into the lowercase name that WDMCodegen.isDBServerUsed
 * compares against.
 */
package welmeto.data.management.codegen;

import welmeto.data.inspector.DatabaseInfo;

public class CodegenDatabaseInfo
{
  public String serverType;
  public String connectionString;

  public CodegenDatabaseInfo( int serverType, String connectionString )
  {
    this.connectionString = connectionString;

    switch ( serverType )
    {
      case DatabaseInfo.MYSQL:
        this.serverType = "mysql";
        break;
      case DatabaseInfo.MSSQL:
        this.serverType = "mssql";
        break;
      case DatabaseInfo.ORACLE:
        this.serverType = "oracle";
        break;
      case DatabaseInfo.POSTGRESQL:
        this.serverType = "postgresql";
        break;
      // Any other code leaves serverType null.
      default:
    }

  }

}
