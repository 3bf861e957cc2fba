package welmeto.data.management.codegen;

/**
 * Turns a numeric server code into the server name used by the generator; any code outside 0 to 3
 * leaves serverType null.
 */
public class CodegenDatabaseInfo
{
  public String serverType;
  public String connectionString;

  public CodegenDatabaseInfo( int serverType, String connectionString )
  {
    this.connectionString = connectionString;

    switch ( serverType )
    {
      case 0:
        this.serverType = "mysql";
        break;
      case 1:
        this.serverType = "mssql";
        break;
      case 2:
        this.serverType = "oracle";
        break;
      case 3:
        this.serverType = "postgresql";
        break;
      default:
    }

  }

}
