/*
 * A public-field record naming the database, table and column that a foreign key points to.
 */
package welmeto.data.inspector;

import welmeto.writer.IUseDirectFieldAccess;

public class ForeignKeyData implements IUseDirectFieldAccess
{
    public String database;
    public String table;
    public String column;
}
