/*
 * A public-field pair holding a logging category name and whether that category is enabled.
 */
package welmeto.management.configuration.logging;

import welmeto.writer.IUseDirectFieldAccess;

public class LoggingCategory implements IUseDirectFieldAccess
{
  public String Name;
  public boolean Enable;

  public LoggingCategory()
  {
  }

  public LoggingCategory( String name, boolean enable )
  {
    this.Name = name;
    this.Enable = enable;
  }
}
