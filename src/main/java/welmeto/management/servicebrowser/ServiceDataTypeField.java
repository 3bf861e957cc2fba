/*
 * A service-tree node for one field: Parent is the data type that holds it and DataType is the
 * field's own type.
 */
package welmeto.management.servicebrowser;

/**
 * A field of a data type.
 */
public class ServiceDataTypeField extends ServiceNode
{
  public ServiceDataType DataType;

  public ServiceDataTypeField()
  {
  }

  public ServiceDataTypeField( String name, ServiceDataType dataType, ServiceDataType parent )
  {
    Name = name;
    DataType = dataType;
    Parent = parent;
  }
}
