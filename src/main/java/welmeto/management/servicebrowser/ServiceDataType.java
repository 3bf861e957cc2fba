package welmeto.management.servicebrowser;

import java.lang.reflect.Type;

/**
 * A type as the generated code sees it: Name is the ActionScript (neutral) name, NativeName the
 * Silverlight or Java name, javaType the Java type text. A class expanded into fields has its
 * namespace as Parent and its fields as Items; an array or collection has an ElementType.
 */
public class ServiceDataType extends ServiceNode implements Cloneable
{
  public String NativeName;
  public String javaType;
  public String neutralName;
  public ServiceDataType ElementType;
  public boolean IsHashTable;
  public boolean isEnum;

  private Type type;
  private ServiceDataType baseType;

  public ServiceDataType()
  {
  }

  /**
   * NativeName and javaType start as the Java name of the type.
   */
  public ServiceDataType( Type type, String name, ServiceNamespace parent )
  {
    // A Class uses its canonical name, e.g. "java.util.Map.Entry" rather than the binary
    // "java.util.Map$Entry"; other types use getTypeName().
    this( type, name, null, type instanceof Class ? ( (Class<?>) type ).getCanonicalName() : type.getTypeName(), parent );
    // Replaces the null that was passed on as slName.
    NativeName = javaType;
  }

  public ServiceDataType( Type type, String asName, String slName, String javaName, ServiceNamespace parent )
  {
    this.type = type;
    Name = asName;
    neutralName = asName;
    NativeName = slName;
    javaType = javaName;
    Parent = parent;
  }

  public Type getUnderlayingClass()
  {
    return type;
  }

  public ServiceDataType getBaseType()
  {
    return baseType;
  }

  public void setBaseType( ServiceDataType baseType )
  {
    this.baseType = baseType;
  }

  /**
   * The Java type text, else the Java name of the type.
   */
  public String getJavaType()
  {
    return javaType != null ? javaType : type.getTypeName();
  }

  public boolean isArray()
  {
    // Decided by the ActionScript name alone.
    return "Array".equals( Name ) || "ArrayCollection".equals( Name );
  }

  /**
   * A class expanded into fields (it lives in a namespace) or an enum.
   */
  public boolean isComplexType()
  {
    return !isArray() && ( Parent != null || isEnum );
  }

  /**
   * A plain value type such as String or int.
   */
  public boolean isGeneric()
  {
    return !isArray() && !isComplexType();
  }

  /**
   * A shallow copy: fields, element type and base type are shared.
   */
  @Override
  public Object clone()
  {
    try
    {
      // Cloneable is implemented, so super.clone() does not throw here.
      return super.clone();
    }
    catch( CloneNotSupportedException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
