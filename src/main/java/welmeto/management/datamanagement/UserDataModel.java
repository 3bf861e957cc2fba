/*
 * Describes a generated data model: its generation settings, tables and user classes, plus lookups
 * that match classes and tables by name and schema, ignoring case.
 */
package welmeto.management.datamanagement;

import java.util.Vector;

import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.writer.IUseDirectFieldAccess;

public class UserDataModel implements IUseDirectFieldAccess
{
  public int LOC;
  public boolean IsGenerated;
  public boolean IsGenerateUnitTests;
  public boolean IsGenerateTestDrive;
  public int Build;
  public Vector<UserClassInfo> UserClasses;
  public String ServerLanguage;
  public String ClientLanguage;
  public String Name = "";
  public Vector<UserTableInfo> Tables;
  public String ClientNamespace;
  public String ServerNamespace;

  public UserDataModel()
  {
    Tables = new Vector<UserTableInfo>();
    UserClasses = new Vector<UserClassInfo>();
  }

  /**
   * Table and schema names match ignoring case, but the connection id must match exactly; the
   * first match wins, and null is returned if none matches.
   */
  public UserClassInfo getClassInfo( String databaseConnectionId, String tableName, String schemeName )
  {
    for( UserClassInfo UserClass : UserClasses )
    {
      UserClassInfo userClassInfo = UserClass;
      if( userClassInfo.TableName.equalsIgnoreCase( tableName ) && userClassInfo.DatabaseConnectionInfoId.equals( databaseConnectionId ) && userClassInfo.SchemaName.equalsIgnoreCase( schemeName ) )
        return userClassInfo;
    }

    return null;
  }

  /**
   * Replaces a class with the same connection, table and schema by removing it and appending the
   * new one, so the replacement moves to the end of the list.
   */
  public void updateClassInfo( UserClassInfo classInfo )
  {
    UserClassInfo currentClassInfo = getClassInfo( classInfo.DatabaseConnectionInfoId, classInfo.TableName, classInfo.SchemaName );

    if( currentClassInfo != null )
      UserClasses.remove( currentClassInfo );

    UserClasses.add( classInfo );
  }

  /**
   * Ignores the connection id, so when two connections share a table and schema the earlier class
   * is returned.
   */
  public UserClassInfo getUserClass( TableInfo table )
  {
    for( UserClassInfo classInfo : UserClasses )
    {
      if( classInfo.TableName.equalsIgnoreCase( table.Name ) && classInfo.SchemaName.equalsIgnoreCase( table.SchemaName ) )
        return classInfo;
    }

    return null;
  }

  /**
   * Finds the table named by the relation's related table and schema, ignoring case; returns null
   * if the model lacks it.
   */
  public TableInfo getRelatedTable( RelationInfo relation )
  {
    for( UserTableInfo table : Tables )
      if( table.Name.equalsIgnoreCase( relation.RelatedTableName ) && table.SchemaName.equalsIgnoreCase( relation.RelatedSchemaName ) )
        return table;

    return null;
  }
}
