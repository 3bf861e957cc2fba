/*
 * Service tree node that carries security constraints and a secure flag; a secure node passes the
 * flag on to security-node children as they are added.
 */
package welmeto.management.servicebrowser;

import java.util.ArrayList;

public class ServiceSecurityNode extends ServiceNode
{
  public ArrayList<ServiceConstraint> Constraints = new ArrayList<ServiceConstraint>();
  public boolean IsSecure = false;

  @Override
  public void addChildNode(ServiceNode serviceNode)
  {
    if(IsSecure && serviceNode.isSecurityNode())
    {
      ((ServiceSecurityNode) serviceNode).IsSecure = true;
    }
    super.addChildNode(serviceNode);
  }

  public String getSecureResourceName()
  {
    // Namespaces get a wildcard, so a.b becomes a.b.*.
    return isNamespace() ? getFullName() + ".*" : getFullName();
  }

}
