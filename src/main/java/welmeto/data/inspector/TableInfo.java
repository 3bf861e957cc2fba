/*
 * A public-field record of a table, view or procedure: its name, its schema and a type code.
 * Constructors that take a schema replace a null or empty schema with DEFAULT_SCHEMA ("dbo"). The
 * no-arg constructor leaves SchemaName null.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class TableInfo implements IUseDirectFieldAccess 
{
    /**
     * The codes stored in type. Constructors without a type argument leave it at 0, which is
     * TYPE_TABLE.
     */
    public static final int TYPE_TABLE = 0;
    public static final int TYPE_VIEW = 1;
    public static final int TYPE_PROCEDURE = 2;

    public String Name;
    public String SchemaName;
    public final static String DEFAULT_SCHEMA = "dbo";
    public int type;

    public TableInfo() {
    }

    /**
     * For example, new TableInfo("orders", "") ends up with SchemaName "dbo", while "sales" is
     * kept as given.
     */
    public TableInfo(String name, String schemaName) {
        this.Name = name;
        if (schemaName != null && !schemaName.equals("")) {
            this.SchemaName = schemaName;
        } else {
            this.SchemaName = DEFAULT_SCHEMA;
        }
    }

    public TableInfo(String name){
        this.Name = name;
        this.SchemaName = DEFAULT_SCHEMA;
    }

    public TableInfo( String name, String schemaName, int type )
    {
        this.Name = name;

        if(schemaName !=null && !schemaName.equals(""))
        {
            this.SchemaName = schemaName;
        }
        else
        {
            this.SchemaName = DEFAULT_SCHEMA;
        }

        this.type = type;
    }
}
