/*
 * Holds one argument's name, type, description and required flag as public fields filled through
 * setters. The description starts as "none" and required starts as true until set, and getTypeName
 * labels the object with ARGUMENTMETADATA.
 */
package welmeto.inspection;

import welmeto.reader.INamedType;
import welmeto.writer.IUseDirectFieldAccess;

public class ArgumentDescriptor implements INamedType, IInspectionConstants, IUseDirectFieldAccess
  {
   public String name;
   public String description = "none";
   public String type;
   public boolean required = true;

   public void setArgumentName( String name )
    {
     this.name = name;
    }

   public void setArgumentType( String type )
    {
     this.type = type;
    }

   public void setDescription( String description )
    {
     this.description = description;
    }

   public void setIsRequired( boolean isRequired )
    {
     required = isRequired;
    }

   @Override
   public String getTypeName()
   {
    return ARGUMENTMETADATA;
   }
  }
