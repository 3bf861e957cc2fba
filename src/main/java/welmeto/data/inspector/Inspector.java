/*
 * A base inspector that implements IInspector. The core queries are left abstract, and the
 * optional features get defaults: generation and compilation do nothing, quoting is empty, and the
 * schema separator is a dot. Stored-procedure and name-based data reads return null, and
 * isTableExists always reports true. Subclasses override whatever their database supports.
 */
package welmeto.data.inspector;

import java.util.List;
import java.util.Map;

public abstract class Inspector implements IInspector
{
  /**
   * An instance constant, not static, so it is read through an inspector object.
   */
  public final String SUCCESS_CODE = "success";

  public abstract List<String>        getDatabases();
  public abstract ColumnInfo[]        getColumns( String database, String schema, String table );
  public abstract List<Map<String, String>> getData(String database, TableInfo tableInfo, int count );

  public void generateSourceCode( String destdir, String database, String table, String query )
  {
  }

  public void compileGeneratedSources( String destdir, String table )
  {

  }

  /**
   * An empty prefix and suffix mean identifiers are not quoted unless a subclass overrides these
   * methods.
   */
  public String getQuotePrefix()
  {
    return "";
  }

  public String getQuoteSuffix()
  {
    return "";
  }

  public String getSchemaSeparator()
  {
    return ".";
  }

  public abstract String              getConnectionString( String database );

  protected abstract String           getParameterName( String rawName );

  /**
   * Returns null, not an empty list, so callers must check before iterating.
   */
  public List<StoredProcedureInfo>    getStoredProcedures( String database )
  {
    return null;
  }

  public List<?>                      getData( String database, String tableName, int count )
  {
    return null;
  }

  /**
   * Assumes every table exists unless a subclass checks.
   */
  public boolean isTableExists( String database, TableInfo tableInfo )
  {
    return true;
  }
}
