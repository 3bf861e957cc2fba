package welmeto.management.servicebrowser;

/**
 * A method of a service; Items holds its ServiceMethodArgs.
 */
public class ServiceMethod extends ServiceSecurityNode
{
  public ServiceDataType ReturnDataType;

  /**
   * The argument types as text, e.g. "array of (int, String)".
   */
  public String NeutralName;

  /**
   * Marks the method the code is generated for, with argument values.
   */
  public boolean Called;

  public ServiceMethod()
  {
  }

  public ServiceMethod( String name, Service parent )
  {
    Name = name;
    Parent = parent;
  }

  /**
   * A copy of the method under another service; the arguments are shared.
   */
  public ServiceMethod( ServiceMethod method, Service parent )
  {
    this( method.Name, parent );
    Items.addAll( method.Items );
    // Copied as it stands, not counted again from Items.
    ChildrenCount = method.ChildrenCount;
    ReturnDataType = method.ReturnDataType;
    NeutralName = method.NeutralName;
    IsSecure = method.IsSecure;
    // The same list object, so editing this method's constraints also edits the original's.
    Constraints = method.Constraints;
  }
}
