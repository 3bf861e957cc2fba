/*
 * Holds the per-type data that code generation uses for one data type. This covers an xslt name, a
 * data reader function, type names for the java, cf, db, as and js targets, a cf2Java cast type, a
 * functions data type, a default value, parse and number conversion functions, and four flags. It
 * is a mutable holder with no logic. The constructor sets every field, and a getter and setter
 * pair per field reads or replaces it.
 */
package welmeto.data.management.codegen;

public class DataManagementInfo
{
  /**
   * Fields are private and change only through the constructor or the setters, so any instance can
   * be altered after it is built.
   */
  private String xsltName;
  private String dataReaderFunction;
  private String javaDataType;
  private String cfDataType;
  private String cf2JavaCastType;
  private String dbType;
  private String asType;
  private String jsType;
  private String functionsDataType;
  private String defaultValue;
  private String parseFunction;
  private String numberConversionFunction;
  /**
   * The four flags are independent: nothing here stops several of them from being true at once or
   * requires any of them.
   */
  private boolean nullableType;
  private boolean binaryType;
  private boolean objectType;
  private boolean arrayType;

  /**
   * Arguments are stored positionally with no checks, so nulls pass through unchanged. The twelve
   * strings come first and the four flags last, in field order. The parameter castType is the one
   * that fills cf2JavaCastType.
   */
  public DataManagementInfo( String xsltName, String dataReaderFunction, String javaDataType, String cfDataType, String castType, String dbType, String asType, String jsType, String functionsDataType, String defaultValue, String parseFunction, String numberConversionFunction, boolean nullableType, boolean binaryType, boolean objectType, boolean arrayType )
  {
    this.xsltName = xsltName;
    this.dataReaderFunction = dataReaderFunction;
    this.javaDataType = javaDataType;
    this.cfDataType = cfDataType;
    this.cf2JavaCastType = castType;
    this.dbType = dbType;
    this.asType = asType;
    this.jsType = jsType;
    this.functionsDataType = functionsDataType;
    this.defaultValue = defaultValue;
    this.parseFunction = parseFunction;
    this.numberConversionFunction = numberConversionFunction;
    this.nullableType = nullableType;
    this.binaryType = binaryType;
    this.objectType = objectType;
    this.arrayType = arrayType;
  }

  public String getXsltName()
  {
    return xsltName;
  }

  public void setXsltName( String xsltName )
  {
    this.xsltName = xsltName;
  }

  public String getDataReaderFunction()
  {
    return dataReaderFunction;
  }

  public void setDataReaderFunction( String dataReaderFunction )
  {
    this.dataReaderFunction = dataReaderFunction;
  }

  public String getJavaDataType()
  {
    return javaDataType;
  }

  public void setJavaDataType( String javaDataType )
  {
    this.javaDataType = javaDataType;
  }

  public String getCfDataType()
  {
    return cfDataType;
  }

  public void setCfDataType( String cfDataType )
  {
    this.cfDataType = cfDataType;
  }

	/**
	 * This pair is the only accessor pair whose setter parameter, castType, differs from the field
	 * name.
	 */
	public String getCf2JavaCastType()
	{
		return cf2JavaCastType;
	}

	public void setCf2JavaCastType( String castType )
	{
		this.cf2JavaCastType = castType;
	}

	public String getDbType()
  {
    return dbType;
  }

  public void setDbType( String dbType )
  {
    this.dbType = dbType;
  }

  public String getAsType()
  {
    return asType;
  }

  public void setAsType( String asType )
  {
    this.asType = asType;
  }

  public String getJsType()
  {
    return jsType;
  }

  public void setJsType( String jsType ) {this.jsType = jsType;}


  public String getFunctionsDataType()
  {
    return functionsDataType;
  }

  public void setFunctionsDataType( String functionsDataType )
  {
    this.functionsDataType = functionsDataType;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue( String defaultValue )
  {
    this.defaultValue = defaultValue;
  }

  public String getParseFunction()
  {
    return parseFunction;
  }

  public void setParseFunction( String parseFunction )
  {
    this.parseFunction = parseFunction;
  }

  public String getNumberConversionFunction()
  {
    return numberConversionFunction;
  }

  public void setNumberConversionFunction( String numberConversionFunction )
  {
    this.numberConversionFunction = numberConversionFunction;
  }

  public boolean isNullableType()
  {
    return nullableType;
  }

  public void setNullableType( boolean nullableType )
  {
    this.nullableType = nullableType;
  }

  public boolean isBinaryType()
  {
    return binaryType;
  }

  public void setBinaryType( boolean binaryType )
  {
    this.binaryType = binaryType;
  }

  public boolean isObjectType()
  {
    return objectType;
  }

  public void setObjectType( boolean objectType )
  {
    this.objectType = objectType;
  }

  public boolean isArrayType()
  {
    return arrayType;
  }

  public void setArrayType( boolean arrayType )
  {
    this.arrayType = arrayType;
  }
}
