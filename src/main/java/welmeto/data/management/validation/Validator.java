/*
 * Checks a UserDataModel for one database connection. validate walks the model's tables for that
 * connection and, for each table, checks for a primary key, for the tables its foreign keys
 * reference, and for user class names, adding messages to an errors list. isModelValid reports
 * whether that list is empty and getErrors joins it, so both mean something only after validate
 * has run. The namespace helpers replace a null or empty namespace with "mynamespace" and
 * otherwise validate its characters.
 */
package welmeto.data.management.validation;

import java.util.ArrayList;
import java.util.Iterator;

import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.management.datamanagement.DataManagementService;
import welmeto.management.datamanagement.TableMeta;
import welmeto.management.datamanagement.UserClassFieldInfo;
import welmeto.management.datamanagement.UserClassInfo;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.management.datamanagement.UserRelationInfo;
import welmeto.management.datamanagement.UserTableInfo;

/**
 * This class validates the integrity of the constructed UserDataModel.
 *
 * @exclude
 */
public class Validator
{
  private UserDataModel udm;
  private String connectionId;
  private ArrayList<String> errors;

  /**
   * Each message ends with a newline, and no errors give an empty string.
   */
  public String getErrors()
  {
    StringBuilder errorsMessage = new StringBuilder();
    for(String error : errors)
    {
      errorsMessage.append(error).append("\n");
    }
    return errorsMessage.toString();
  }

  public boolean isModelValid()
  {
    // udm is set only by the constructor, so this throws only when null was passed there.
    if (udm == null)
      throw new RuntimeException("The method validateTable is never invoked");
    return errors.isEmpty();
  }

  public Validator(UserDataModel udm, String connectionId)
  {
    this.udm = udm;
    this.connectionId = connectionId;
    this.errors = new ArrayList<String>();
  }

  public void validate() throws Exception
  {
    UserTableInfo table;

    for (Iterator tableIterator = udm.Tables.iterator(); tableIterator.hasNext();)
    {
      table = (UserTableInfo) tableIterator.next();
      // connectionId must be non-null, because equals is called on it.
      if (!connectionId.equals(table.DatabaseConnectionInfoId))
        continue;//The tables of the model's other connections are validated with those.
      validatePrimariKey(table);
      // The foreign key check runs for every table type, while the key check applies only to
      // TYPE_TABLE.
      validateForeignKey(table);
      validateUserClass(table);
    }
  }

  private String validateNamespace(String nameSpace)
  {
    if (nameSpace == null || nameSpace.equals(""))
      return "mynamespace";
    else
    {
      NameValidator nameValidator = new NameValidator();
      return nameValidator.validateCharsInName(nameSpace, " server name space");
    }

  }

  private void validateServerNamespace()
  {
    udm.ServerNamespace = validateNamespace(udm.ServerNamespace);
  }

  private void validateClientNamespace()
  {
    udm.ClientNamespace = validateNamespace(udm.ClientNamespace);
  }


  private void validatePrimariKey(TableInfo table) throws Exception
  {
    if (table.type != TableInfo.TYPE_TABLE)//If this is not a table, the table or class may not have a primary key.
      return;
    UserClassInfo classInfo = udm.getUserClass(table);
    TableMeta meta = DataManagementService.GetTableMeta(connectionId, table.SchemaName, table.Name, table.type);
    // The table passes on the first column that is PRIMARY in the database metadata or whose
    // mapped field is marked IsPrimary, so a mapping can supply a key the database lacks. With no
    // columns, the error is added. keyType must be non-null.
    for (ColumnInfo columnInfo : meta.Columns)
    {
      if (columnInfo.keyType.equals("PRIMARY"))
        return;//There is primary key, and skip the error handling.

      UserClassFieldInfo userClassFieldInfo = classInfo.getField(columnInfo.name);
      if (userClassFieldInfo == null || !userClassFieldInfo.IsPrimary)
        continue;
      else
        return;//There is primary key, and skip the error handling.
    }
    //There is no primary key
    errors.add("Table \"" + table.SchemaName + "." + table.Name + "\" does not have the primary key");
  }

  private void validateForeignKey(TableInfo table) throws Exception
  {
    UserClassInfo classInfo = udm.getUserClass(table);
    TableMeta meta = DataManagementService.GetTableMeta(connectionId, table.SchemaName, table.Name, table.type);

    for (RelationInfo relationInfo : meta.Relations)
    {
      //scan foreign key in the table
      UserRelationInfo userRelationInfo = classInfo.getRelation(relationInfo.ForeignKey, relationInfo.Type);
      // A relation passes when the user mapping hides it or the model holds the related table.
      // Otherwise the referenced table's schema and name are reported.
      if ((userRelationInfo != null && userRelationInfo.IsHidden) || udm.getRelatedTable(relationInfo) != null) //The relation is hidden or the related table is present
        continue;
      else
      {
        //The related table is missing.
        errors.add("Table \"" + relationInfo.RelatedSchemaName + "." + relationInfo.RelatedTableName + "\"  referenced by table \"" + table.SchemaName + "." + table.Name + "\" is missing");
      }
    }
  }

  private void validateUserClass(TableInfo table)
  {
    // A new ClassValidator per table keeps its duplicate tracking from spanning tables, and its
    // messages are copied into this validator's list.
    ClassValidator classValidator = new ClassValidator();
    UserClassInfo classInfo = udm.getUserClass(table);
    classValidator.validateClass(classInfo);
    errors.addAll(classValidator.getErrors());
  }
}
