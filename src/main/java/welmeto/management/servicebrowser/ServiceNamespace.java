package welmeto.management.servicebrowser;

/**
 * A package level of the service tree.
 */
public class ServiceNamespace extends ServiceSecurityNode
{
  /**
   * Leaves Name and Parent null; with a null Parent, getFullName returns Name alone.
   */
  public ServiceNamespace()
  {
  }

  /**
   * Links to the parent without adding itself to the parent's Items.
   */
  public ServiceNamespace( String name, ServiceNamespace parent )
  {
    Name = name;
    Parent = parent;
  }

  @Override
  public boolean isNamespace()
  {
    return true;
  }
}
