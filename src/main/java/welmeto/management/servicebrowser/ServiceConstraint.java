package welmeto.management.servicebrowser;

import java.util.ArrayList;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * A security constraint set on a node of the service tree: its restrictions are granted access,
 * or rejected.
 */
public class ServiceConstraint implements IUseDirectFieldAccess
{
  public String Name;
  public boolean Grant;
  /**
   * Created empty with each instance, so restrictions can be added without a null check.
   */
  public ArrayList<ServiceRestriction> Restrictions = new ArrayList<ServiceRestriction>();
}
