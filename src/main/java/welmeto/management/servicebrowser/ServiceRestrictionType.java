/*
 * Pairs an integer restriction kind with a name; each is* test compares Id with one of the four
 * constants.
 */
package welmeto.management.servicebrowser;

import welmeto.writer.IUseDirectFieldAccess;

public class ServiceRestrictionType implements IUseDirectFieldAccess
{
  public final static int ROLE = 0;
  public final static int HOST = 1;
  public final static int IPRange = 2;
  public final static int IP = 3;

  public int Id;
  public String Name;

  /**
   * Id starts at 0 here, so isRole() answers true until Id is set.
   */
  public ServiceRestrictionType()
  {
  }

  public ServiceRestrictionType( int id )
  {
    this.Id = id;
  }

  public ServiceRestrictionType( int id, String name )
  {
    this.Id = id;
    this.Name = name;
  }

  public boolean isRole()
  {
    return (ROLE == Id);
  }

  public boolean isHost()
  {
    return (HOST == Id);
  }

  public boolean isIPRange()
  {
    return (IPRange == Id);
  }

  public boolean isIP()
  {
    return (IP == Id);
  }
}
