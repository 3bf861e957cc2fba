/*
 * Holds one client-to-server class mapping; getClassMappings sets ReadOnly for client classes
 * starting with flex., and the sort places those entries last.
 */
package welmeto.management.configuration.classmapping;

import welmeto.writer.IUseDirectFieldAccess;

public class ClassMappingItem
        implements IUseDirectFieldAccess
{
  public String ServerClass;
  public String ClientClass;
  public boolean ReadOnly;

  public ClassMappingItem(  )
  {
  }

  public ClassMappingItem( String clientClass, String serverClass )
  {
    ClientClass = clientClass;
    ServerClass = serverClass;
  }
}
