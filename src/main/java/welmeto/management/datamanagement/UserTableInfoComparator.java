/*
 * Orders UserTableInfo objects by Name using String.compareTo, so case-sensitively.
 */
package welmeto.management.datamanagement;

import java.util.Comparator;

class UserTableInfoComparator implements Comparator<UserTableInfo>
  {
  public int compare( UserTableInfo arg0, UserTableInfo arg1 )
    {
    return arg0.Name.compareTo( arg1.Name );
    }
  }
