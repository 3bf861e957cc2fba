/*
 * Describes one function: its name, version, return type, description and an ordered list of
 * arguments. The object is labelled FUNCTIONMETADATA.
 */
package welmeto.inspection;

import welmeto.reader.INamedType;
import welmeto.writer.IUseDirectFieldAccess;

public class MethodDescriptor implements INamedType, IInspectionConstants, IUseDirectFieldAccess
  {
   public String name, version = "1.0";
   /**
    * Starts empty rather than null, so the first addArgument call can read its length.
    */
   public ArgumentDescriptor[] arguments = new ArgumentDescriptor[ 0 ];
   public String returns;
   public String description;

   public void setMethodName( String name )
    {
     this.name = name;
    }

   public void setDescription( String description )
    {
     this.description = description;
    }

   public void setReturnType( String returnType )
    {
     this.returns = returnType;
    }

   public void addArgument( ArgumentDescriptor argument )
    {
     // Grows the array by one on each call and puts the new argument last, which keeps insertion
     // order. For example, two existing arguments become a three-slot array with the new one at
     // index 2. Each call copies every earlier entry.
     ArgumentDescriptor[] tempArguments = new ArgumentDescriptor[ arguments.length + 1 ];
     System.arraycopy( arguments, 0, tempArguments, 0, arguments.length );
     arguments = tempArguments;
     arguments[ arguments.length - 1 ] = argument;
    }

   @Override
   public String getTypeName()
   {
    return FUNCTIONMETADATA;
   }
  }
