/*
 * Maps one table column to a class field name and marks primary key columns.
 */
package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

public class UserClassFieldInfo implements IUseDirectFieldAccess
{
  public String ColumnName;
  public String Name;
  public boolean IsPrimary;
}
