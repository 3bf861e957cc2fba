package welmeto.management.servicebrowser;

/**
 * A public static final field of a data type, with its value as text.
 */
public class ServiceConstantField extends ServiceDataTypeField
{
  /**
   * The value as text; the field's type is in DataType.
   */
  public String Value;

  public ServiceConstantField()
  {
  }

  /**
   * Parent is the data type that declares the constant.
   */
  public ServiceConstantField( String name, String value, ServiceDataType dataType, ServiceDataType parent )
  {
    super( name, dataType, parent );
    Value = value;
  }

  public String getValue()
  {
    return Value;
  }
}
