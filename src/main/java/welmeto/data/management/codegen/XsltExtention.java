package welmeto.data.management.codegen;

import welmeto.config.ORBServerConfig;
import welmeto.util.codegen.IWelmeToXsltExtension;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * What the data-model stylesheets (codegen assets, wdm folder) call while they run: names from the
 * model's name mapper, the generator's settings and databases, and the type table of the codegen
 * configuration. The stylesheet calls the static methods (xalan://welmeto.data.management.codegen.
 * XsltExtention); they act on the extension made last on the current thread.
 */
public class XsltExtention implements IWelmeToXsltExtension
{
  /**
   * One extension per thread, so generators on different threads keep their own mapper and
   * settings.
   */
  private static final ThreadLocal<XsltExtention> current = new ThreadLocal<XsltExtention>();

  private WDMCodegen codegen;
  private INameMapper map;

  public XsltExtention( WDMCodegen codegen, INameMapper map )
  {
    this.codegen = codegen;
    this.map = map;
    // Registering here replaces any earlier extension on this thread; the stylesheet has to run on
    // the thread that made it.
    current.set( this );
  }

  private static XsltExtention get()
  {
    return current.get();
  }

  /**
   * Logs a progress message and hands it to the generator at work on this thread, if any.
   */
  public static void Progress( String message )
  {
    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "WDMF Code Generator: " + message );

    // Only Progress copes with no extension on the thread; the other static methods then throw
    // NullPointerException.
    if( get() != null )
      get().codegen.addMessage( message );
  }

  /**
   * The key of one database of a model: server type name, host, port and database name.
   */
  public static String getDbDescriptor( String serverTypeName, String host, String port, String dbName )
  {
    return serverTypeName + "://" + host + ":" + port + "/" + dbName;
  }

  public static String getClassName( String database, String table, String schema )
  {
    return get().map.getClassName( database, table, schema );
  }

  public static String getPropertyName( String database, String table, String schema, String column )
  {
    return get().map.getPropertyName( database, table, schema, column );
  }

  public static String getChildProperty( String database, String table, String schema, String childTable, String childSchema, String key )
  {
    return get().map.getChildProperty( database, table, schema, childTable, childSchema, key );
  }

  public static String getParentProperty( String database, String table, String schema, String parentTable, String parentSchema, String key )
  {
    return get().map.getParentProperty( database, table, schema, parentTable, parentSchema, key );
  }

  public static String getQuotedName( String name )
  {
    return get().map.getQuotedName( name );
  }

  public static String getServerNamespace()
  {
    return get().codegen.serverNamespace;
  }

  public static String getClientNamespace()
  {
    return get().codegen.clientNamespace;
  }

  public static String getConnectionString( String database )
  {
    return get().codegen.databases.get( database ).connectionString;
  }

  /**
   * The JDBC driver class for the server type of a database.
   */
  public static String getDriver( String database )
  {
    String serverType = get().codegen.databases.get( database ).serverType;

    if( serverType.equals( "mysql" ) )
      return "com.mysql.jdbc.Driver";
    else if( serverType.equals( "mssql" ) )
      return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    else if( serverType.equals( "oracle" ) )
      return "oracle.jdbc.driver.OracleDriver";

    // Any other server type, postgresql among them, gets the PostgreSQL driver; the comparisons
    // are case-sensitive.
    return "org.postgresql.Driver";
  }

  /**
   * The command builder class (package welmeto.data.management.&lt;type&gt;) for the server type of a
   * database.
   */
  public static String getCommandBuilder( String database )
  {
    String serverType = get().codegen.databases.get( database ).serverType;
    String name = serverType.equals( "mysql" ) ? "MySQL" : serverType.equals( "mssql" ) ? "MSSQL" : serverType.equals( "oracle" ) ? "Oracle" : "PostgreSQL";
    // Example: "mssql" gives "welmeto.data.management.mssql.MSSQLCommandBuilder". An unlisted type
    // keeps its own name as the package but gets PostgreSQLCommandBuilder.
    return "welmeto.data.management." + serverType + "." + name + "CommandBuilder";
  }

  /**
   * What the codegen configuration (dataManagement/xsltExtention) gives a schema type, e.g.
   * "xs:int": target is java, dataReader, parseFunction or as. Empty when the type has none.
   */
  public static String getType( String xsdType, String target )
  {
    // "xs:int" becomes "int"; a type without ':' is used whole, as indexOf returns -1.
    String xsltName = xsdType.substring( xsdType.indexOf( ':' ) + 1 );

    for( DataManagementInfo info : ORBServerConfig.getORBConfig().getCodegenConfig().getDataManagementInfo() )
    {
      if( !info.getXsltName().equals( xsltName ) )
        continue;

      // Any target other than the first three reads the as type.
      String value = target.equals( "java" ) ? info.getJavaDataType() : target.equals( "dataReader" ) ? info.getDataReaderFunction()
              : target.equals( "parseFunction" ) ? info.getParseFunction() : info.getAsType();
      // The first entry with a matching name decides, even when its value is null.
      return value == null ? "" : value;
    }

    return "";
  }
}
