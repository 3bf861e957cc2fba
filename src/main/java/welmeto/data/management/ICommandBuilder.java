/*
 * Builds an SQL command string from command options and table metadata; the overload taking a JDBC
 * Connection is deprecated.
 */
package welmeto.data.management;

import java.sql.Connection;

public interface ICommandBuilder
{
	@Deprecated
	String Create(SqlCommandOptions options, ITableMeta tableMeta, Connection connection ) throws Throwable;
  
  String Create(SqlCommandOptions options, ITableMeta tableMeta ) throws Exception;
  
}
