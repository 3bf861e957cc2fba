/*
 * Builds a Select with an optional Where and passes it to FillFields with false. Unlike the other
 * builders, it rewrites only conditions written exactly as "Field = :Field". Each one gets a
 * quoted lowercase column identifier and an @Field value.
 */
package welmeto.data.management.postgresql;

import java.sql.Connection;
import java.util.Enumeration;

import welmeto.data.management.ICommandBuilder;
import welmeto.data.management.ITableMeta;
import welmeto.data.management.SqlCommandOptions;

public class PostgreSQLCommandBuilder implements ICommandBuilder
{
  @Override
  public String Create(SqlCommandOptions findOptions, ITableMeta tableMeta,
      Connection sqlConnection)
  {
    return findOptions.FillFields(BuildSql(findOptions, tableMeta), false);
  }

  @Override
  public String Create(SqlCommandOptions sqlCommandOptions, ITableMeta tableMeta) throws Exception
  {
    return Create(sqlCommandOptions, tableMeta, null);
  }

  private String BuildSql(SqlCommandOptions findOptions, ITableMeta tableMeta)
  {
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("Select ");

    // With no Select items, the statement selects every column with *.
    if (findOptions.Select.size() > 0)
    {
      for (int i = 0; i < findOptions.Select.size(); i++)
      {
        if (i > 0)
        {
          sqlQuery.append(" , ");
        }

        sqlQuery.append(findOptions.Select.get(i));
      }
    }
    else
    {
      sqlQuery.append("*");

    }
    sqlQuery.append(" From ").append(tableMeta.getTableName());

    String sqlConditions = findOptions.Conditions;
    Enumeration en = findOptions.Fields.keys();


    while (en.hasMoreElements())
    {
      // For key Name, "Name = :Name" becomes "\"name\" = @Name ". The spacing must match exactly,
      // and forms such as "Age > :Age" keep their colon placeholder.
      String field = (String) en.nextElement();
      // the finder's field (findByName gives Name) names the column as PostgreSQL folds it
      sqlConditions = sqlConditions.replaceAll(field + " = :" + field,
          "\"" + field.toLowerCase() + "\"" + " = @" + field + " ");
    }


    // An empty Conditions leaves the statement without a Where clause.
    if (!sqlConditions.equals(""))
    {
      sqlQuery.append(" Where ").append(sqlConditions);
    }

    return sqlQuery.toString();
  }
}
