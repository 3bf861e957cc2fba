/*
 * A public-field record of a stored procedure, with its name, schema and a parameter list that
 * starts empty.
 */
package welmeto.data.inspector;

import java.util.ArrayList;

import welmeto.writer.IUseDirectFieldAccess;

public class StoredProcedureInfo implements IUseDirectFieldAccess
{
  public String Name;
  public ArrayList<ParameterInfo> Parameters;
  public String SchemaName;

  public StoredProcedureInfo( String name, String schema )
  {
    this.Name = name;
    this.Parameters = new ArrayList<ParameterInfo>();
    this.SchemaName = schema;
  }

  /**
   * Without a schema, the schema defaults to "dbo".
   */
  public StoredProcedureInfo(String name) {
        this(name, "dbo");
    }
}
