package welmeto.management.servicebrowser;

import java.util.List;

/**
 * A service class; Items holds its ServiceMethods.
 */
public class Service extends ServiceSecurityNode
{
  /**
   * The name the service is looked up by (class name, JNDI binding); null means the full name.
   */
  public String serviceName;
  public String ErrorText;
  public boolean IsError;

  /**
   * Data types the generated code needs besides those of the methods.
   */
  public List<ServiceDataType> implicitDependencies;

  /**
   * Leaves Name, Parent, serviceName and implicitDependencies null for the caller to set.
   */
  public Service()
  {
  }

  /**
   * Links to the parent without adding itself to the parent's Items.
   */
  public Service( String name, ServiceNamespace parent )
  {
    Name = name;
    Parent = parent;
  }
}
