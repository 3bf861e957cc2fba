/*
 * Describes one relation of a user class: its type, foreign key, alias and whether it is hidden.
 */
package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

public class UserRelationInfo implements IUseDirectFieldAccess
{
  public String Type;
  public String ForeignKey;
  public String Alias;
  public boolean IsHidden;
}
