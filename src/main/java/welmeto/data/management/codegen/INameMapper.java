package welmeto.data.management.codegen;

/**
 * Chooses the identifiers the generator emits for tables, columns and relations, and how names are
 * quoted in SQL. DefaultNameMapper is the stock implementation, and it ignores the database,
 * schema and key arguments.
 */
public interface INameMapper
{
  /**
   * This function returns entity class name for corresponding table
   *
   * @param databaseName database name
   * @param tableName    table name
   * @return entity class name
   */
  public String getClassName( String databaseName, String tableName, String schemaName );

  /**
   * This function returns property name for corresponding column
   *
   * @param databaseName database name
   * @param tableName    table name
   * @param columnName   column name
   * @return generated property name
   */
  public String getPropertyName( String databaseName, String tableName, String schemaName, String columnName );

  /**
   * This function returns name of property that represents child entity of outer entity
   *
   * @return custom child property name
   */
  public String getChildProperty( String database, String table, String schemaTable, String childTable, String childSchemaTable, String key );

  /**
   * This function returns name of property that represents parent entity of outer entity
   *
   * @return custom parent property name
   */
  public String getParentProperty( String database, String table, String schemaTable, String parentTable, String parentSchemaTable, String key );

  /**
   * This function returns name of property that represents many to many entity for some table
   *
   * @return custom many to many property ( list of possible children objects )
   */
  public String getManyToManyProperty( String databaseName, String tableName, String schemaName );
  
  /**
   * Returns the name quoted to allow sql keywords.
   *
   * @param name The name to be quoted.
   */
  public String getQuotedName( String name );

}
