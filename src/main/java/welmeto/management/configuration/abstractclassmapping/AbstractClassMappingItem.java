/*
 * Holds one abstract-class mapping, a class name and the class it maps to, in public fields read
 * and written by the configurator.
 */
package welmeto.management.configuration.abstractclassmapping;

import welmeto.writer.IUseDirectFieldAccess;

public class AbstractClassMappingItem
        implements IUseDirectFieldAccess
{
  public String MappedClassName;
  public String ClassName;
  public boolean ReadOnly;

  public AbstractClassMappingItem(  )
  {
  }

  public AbstractClassMappingItem( String className, String mappedName )
  {
    ClassName = className;
    MappedClassName = mappedName;
  }
}
