/*
 * Name mapper that lets a user data model override the names DefaultNameMapper would produce for
 * classes, properties and relations. The constructor builds a table from each connection's
 * database descriptor to its connection Id. Each lookup turns the incoming database identifier
 * into that Id and asks the model for the class of the table and schema. It falls back to the
 * superclass when the model has no matching class, field or relation.
 */
package welmeto.management.datamanagement.codegen;

import java.util.Hashtable;

import welmeto.data.management.codegen.DefaultNameMapper;
import welmeto.data.management.codegen.XsltExtention;
import welmeto.management.datamanagement.DatabaseConnectionInfo;
import welmeto.management.datamanagement.UserClassFieldInfo;
import welmeto.management.datamanagement.UserClassInfo;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.management.datamanagement.UserRelationInfo;
import welmeto.management.datamanagement.UserSettings;

public class NameMapper extends DefaultNameMapper
{
  private UserDataModel model;
  /**
   * Keys are XsltExtention.getDbDescriptor strings; values are connection Ids. An identifier
   * missing from the table passes a null Id to model.getClassInfo.
   */
  private Hashtable dbNameToConnection = new Hashtable();

  public NameMapper( UserSettings sourceSettings, UserDataModel model )
  {
    this.model = model;
    for( int i = 0; i < sourceSettings.DatabaseConnections.size(); i++ )
    {
      DatabaseConnectionInfo dci = sourceSettings.DatabaseConnections.get( i );
      // The port is turned into text by concatenation. Connections with the same descriptor
      // overwrite one another, leaving the last one's Id.
      dbNameToConnection.put( XsltExtention.getDbDescriptor( dci.Connection.Type.Name, dci.Connection.HostName, dci.Connection.Port + "", dci.DatabaseName ), dci.Id );
    }
  }

  public String getClassName( String databaseIdentifier, String tableName, String datasourceSchema )
  {
    // A class the model knows keeps its user-chosen Name in place of the default derived from the
    // table name.
    UserClassInfo userClassInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), tableName, datasourceSchema );
    if( userClassInfo != null )
      return userClassInfo.Name;
    return super.getClassName( databaseIdentifier, tableName, datasourceSchema );
  }

  public String getPropertyName( String databaseIdentifier, String tableName, String datasourceSchema, String propertyName )
  {
    UserClassInfo userClassInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), tableName, datasourceSchema );
    if( userClassInfo != null )
    {
      // The field is found by the incoming property name, and its Name replaces that name when
      // present.
      UserClassFieldInfo ufci = userClassInfo.getField( propertyName );
      if( ufci != null )
        return ufci.Name;
    }
    return super.getPropertyName( databaseIdentifier, tableName, datasourceSchema, propertyName );
  }

  public String getChildProperty( String databaseIdentifier, String tableName, String datasourceSchema, String childTableName, String childDatasourceSchema, String columnName )
  {
    UserClassInfo userClassInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), tableName, datasourceSchema );
    if( userClassInfo != null )
    {
      // A "Child" relation on this column supplies its Alias directly.
      UserRelationInfo uri = userClassInfo.getRelation( columnName, "Child" );
      if( uri != null )
        return uri.Alias;
      // Without an alias, but with the child table also in the model, the default naming is built
      // from both user-chosen class names instead of the table names.
      UserClassInfo childTableInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), childTableName, childDatasourceSchema );
      if( childTableInfo != null )
        return super.getChildProperty( databaseIdentifier, userClassInfo.Name, datasourceSchema, childTableInfo.Name, childDatasourceSchema, columnName );
    }
    return super.getChildProperty( databaseIdentifier, tableName, datasourceSchema, childTableName, childDatasourceSchema, columnName );
  }

  public String getParentProperty( String databaseIdentifier, String tableName, String datasourceSchema, String parentTable, String parentSchema, String propertyName )
  {
    UserClassInfo userClassInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), tableName, datasourceSchema );
    if( userClassInfo != null )
    {
      // Only a "Parent" relation alias overrides the name here; class names are not substituted as
      // they are in getChildProperty.
      UserRelationInfo uri = userClassInfo.getRelation( propertyName, "Parent" );
      if( uri != null )
        return uri.Alias;
    }
    return super.getParentProperty( databaseIdentifier, tableName, datasourceSchema, parentTable, parentSchema, propertyName );
  }

  public String getManyToManyProperty( String databaseIdentifier, String tableName, String datasourceSchema )
  {
    UserClassInfo userClassInfo = model.getClassInfo( (String)dbNameToConnection.get( databaseIdentifier ), tableName, datasourceSchema );
    // A class named "Order" gives "RelatedOrders".
    if( userClassInfo != null )
      return "Related" + userClassInfo.Name + "s";
    return super.getManyToManyProperty( databaseIdentifier, tableName, datasourceSchema );
  }
}
