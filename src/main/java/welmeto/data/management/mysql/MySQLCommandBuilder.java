package welmeto.data.management.mysql;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welmeto.data.management.ICommandBuilder;
import welmeto.data.management.ITableMeta;
import welmeto.data.management.SqlCommandOptions;

public class MySQLCommandBuilder implements ICommandBuilder
{
  @Override
  public String Create(SqlCommandOptions findOptions, ITableMeta tableMeta,
      Connection sqlConnection)
  {
    String sqlQuery = BuildSql(findOptions, tableMeta);

    Enumeration en = findOptions.Fields.keys();
    StringBuilder alternatives = new StringBuilder();

    while (en.hasMoreElements())
    {
      String field = (String) en.nextElement();
      if (alternatives.length() > 0)
      {
        alternatives.append("|");
      }
      alternatives.append(Pattern.quote(field));
    }

    if (alternatives.length() == 0)
    {
      return sqlQuery;
    }

    // all placeholders are substituted in one pass so inserted values are never scanned again
    Matcher matcher = Pattern.compile("@(" + alternatives + ") ").matcher(sqlQuery);
    StringBuffer result = new StringBuffer();

    while (matcher.find())
    {
      String field = matcher.group(1);

      // backslashes and quotes inside the value are escaped so it stays a single literal
      String value = String.valueOf(findOptions.Fields.get(field)).replace("\\", "\\\\").replace("'", "''");
      matcher.appendReplacement(result,
          Matcher.quoteReplacement("'" + value + "' "));
    }
    matcher.appendTail(result);

    return result.toString();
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
