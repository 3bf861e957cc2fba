/*
 * Checks and corrects user class and field names, writes the corrected names back into
 * UserClassInfo and UserClassFieldInfo, and collects messages in one errors list. validateClass
 * runs the character check on the class name through NameValidator. The private checks use
 * DuplicateNameValidator, an inner class that adds to the same list, to rename or report repeated
 * names. They also flag a field named like its class, and autofix chooses renaming over reporting.
 */
package welmeto.data.management.validation;

import java.util.ArrayList;
import java.util.HashMap;

import welmeto.management.datamanagement.UserClassFieldInfo;
import welmeto.management.datamanagement.UserClassInfo;

/**
 * @exclude
 */
class ClassValidator
{
  private ArrayList<String> errors;
  private DuplicateNameValidator duplicateValidator;
  private NameValidator nameValidator;
  /**
   * Starts false, so duplicate class names and class/field name clashes are reported rather than
   * renamed.
   */
  private boolean autofix = false;

  ClassValidator()
  {
    errors = new ArrayList<String>();
    duplicateValidator = new DuplicateNameValidator();
    nameValidator = new NameValidator();
  }



  public void validateClass(UserClassInfo classInfo)
  {
    validateCharsInClassName(classInfo);
    errors.addAll(errors);
  }

  private void validateCharsInClassName(UserClassInfo classInfo)
  {
    String correctedName = nameValidator.validateCharsInName(classInfo.Name, " class name");
    classInfo.Name = correctedName;
  }

  private void checkDuplicateClassName(UserClassInfo classInfo)
  {
    String correctedClassName = duplicateValidator.checkDuplicateName(classInfo.Name, " class name", autofix);
    // Removes every occurrence of the connection id and the schema name from the result. Both must
    // be non-null, or replace throws.
    classInfo.Name = correctedClassName.replace(classInfo.DatabaseConnectionInfoId, "").replace(classInfo.SchemaName, "");
  }

  private void validateUserClassFields(UserClassInfo classInfo)
  {
    // A fresh validator per call means field names are compared only within this one class.
    DuplicateNameValidator duplicateNameValidator = new DuplicateNameValidator();
    for (UserClassFieldInfo fieldInfo : classInfo.Fields)
    {
      // Characters are cleaned before the duplicate check, so duplicates are compared on cleaned
      // names. Field duplicates are always renamed, whatever autofix holds.
      validateCharsInFieldName(fieldInfo);
      checkDuplicateFieldName(fieldInfo, duplicateNameValidator);
      checkConflictClassWithField(fieldInfo, classInfo);
    }
  }

  private void validateCharsInFieldName(UserClassFieldInfo fieldInfo)
  {
    fieldInfo.Name = nameValidator.validateCharsInName(fieldInfo.Name, " field name");
  }

  private void checkDuplicateFieldName(UserClassFieldInfo fieldInfo, DuplicateNameValidator duplicateNameValidator)
  {
    String correctedName = duplicateNameValidator.checkDuplicateName(fieldInfo.Name, " field name", true);
    fieldInfo.Name = correctedName;
  }

  private void checkConflictClassWithField(UserClassFieldInfo fieldInfo, UserClassInfo classInfo)
  {
    if (classInfo.Name.equalsIgnoreCase(fieldInfo.Name))
    {
      if (autofix)
        fieldInfo.Name = fieldInfo.Name + "_";
      else
        errors.add("Field \"" + fieldInfo.Name + "\" and the class \"" + classInfo.Name + "\" containing the field share the same name \"" + fieldInfo.Name + "\", use mapping to resolve the conflict");
    }
  }

  public ArrayList<String> getErrors()
  {
    return errors;
  }

  class DuplicateNameValidator
  {
    private HashMap<String, Integer> mapOfName = new HashMap<String, Integer>();

    private String checkDuplicateName(String name, String description, boolean correct)
    {
      int count;
      if (mapOfName.containsKey(name))
      {
        if (correct)
        {
          count = mapOfName.get(name).intValue() + 1;
          mapOfName.put(name, count);
          // The first repeat of Id becomes Id2 and the next becomes Id3, because the stored count
          // gives each suffix a new number.
          name = name + "" + count;
        }
        else
        {
          errors.add("Duplicate" + description + " \"" + name + "\" in class \"" + name + "\" , use mapping to resolve the conflict");
        }
      }
      else
        mapOfName.put(name, 1);
      return name;
    }
  }
}
