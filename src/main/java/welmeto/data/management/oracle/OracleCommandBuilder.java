package welmeto.data.management.oracle;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welmeto.data.management.ICommandBuilder;
import welmeto.data.management.ITableMeta;
import welmeto.data.management.SqlCommandOptions;

public class OracleCommandBuilder implements ICommandBuilder
{
  @Override
  public String Create(SqlCommandOptions findOptions, ITableMeta tableMeta,
      Connection sqlConnection)
  {
    String sqlQuery = BuildSql(findOptions, tableMeta);

    Matcher matcher = Pattern.compile("@([^\\s@]+) ").matcher(sqlQuery);
    StringBuffer result = new StringBuffer();

    while (matcher.find())
    {
      String field = matcher.group(1);
      String replacement = matcher.group();
      Object fieldValue = findOptions.Fields.get(field);

      if (fieldValue != null)
      {
        // quotes inside the value are doubled so it stays a single literal
        String value = String.valueOf(fieldValue).replace("'", "''");
        replacement = "'" + value + "' ";
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(result);

    return result.toString();
  }

  @Override
  public String Create(SqlCommandOptions sqlCommandOptions, ITableMeta tableMeta)
      throws Exception
  {
    return Create(sqlCommandOptions, tableMeta, null);
  }

  private String BuildSql(SqlCommandOptions findOptions, ITableMeta tableMeta)
  {
    StringBuilder sqlQuery = new StringBuilder();

    sqlQuery.append("Select ");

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
      String field = (String) en.nextElement();
      sqlConditions = sqlConditions.replaceAll(":" + field + "(?![A-Za-z0-9_])",
          "@" + field + " ");
    }

    if (!sqlConditions.equals(""))
    {
      sqlQuery.append(" Where ").append(sqlConditions);
    }

    return sqlQuery.toString();
  }
}
