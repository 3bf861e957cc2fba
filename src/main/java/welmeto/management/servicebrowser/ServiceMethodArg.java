package welmeto.management.servicebrowser;

/**
 * An argument of a method, or a field of a class.
 */
public class ServiceMethodArg extends ServiceNode
{
  public ServiceDataType DataType;
  /**
   * Left unset by both constructors.
   */
  public Object defaultValue;
  public boolean isStatic;

  public ServiceMethodArg()
  {
  }

  /**
   * Leaves DataType, defaultValue and isStatic at their defaults.
   */
  public ServiceMethodArg( String name )
  {
    Name = name;
  }
}
