package welmeto.security;

import java.util.ArrayList;

/**
 * A named access constraint: the restrictions it lists describe a group of callers (a caller
 * belongs to it when any restriction passes) that the constraint grants access to, or rejects.
 */
public class AccessConstraint
{
  public static final String GRANT = "grant";
  public static final String REJECT = "reject";

  private final String name;
  private final String action;
  private final ArrayList<IRestriction> restrictions = new ArrayList<IRestriction>();

  public AccessConstraint( String name, String action )
  {
    this.name = name;
    this.action = action;
  }

  public String getName()
  {
    return name;
  }

  public String getAction()
  {
    return action;
  }

  public boolean isGrant()
  {
    // Any action other than "grant", in any case, counts as reject, null included.
    return GRANT.equalsIgnoreCase( action );
  }

  public void addIP( String ip )
  {
    addRestriction( new SingleIPRestriction( ip ) );
  }

  public void addIPRange( String subnetAddress, String subnetMask )
  {
    addRestriction( new IPRangeRestriction( subnetAddress, subnetMask ) );
  }

  public void addHostName( String hostName )
  {
    addRestriction( new HostNameRestriction( hostName ) );
  }

  public void addRole( String role )
  {
    addRestriction( new RoleNameRestriction( role ) );
  }

  public void addRestriction( IRestriction restriction )
  {
    // Checked in insertion order; the first passing restriction is the one reported.
    restrictions.add( restriction );
  }

  public void removeRestriction( IRestriction restriction )
  {
    restrictions.remove( restriction );
  }

  public ArrayList<IRestriction> getRestrictions()
  {
    // The live list.
    return restrictions;
  }

  /**
   * The first restriction the current caller passes, or null when the caller is not in the group.
   */
  public IRestriction getPassedRestriction()
  {
    // An empty list never passes. A grant constraint with none rejects everyone, and a reject
    // constraint with none rejects no one.
    for( IRestriction restriction : restrictions )
      if( restriction.pass() )
        return restriction;

    return null;
  }
}
