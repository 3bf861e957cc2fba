/*
 * Describes a service: its version, address, description and an ordered array of function
 * descriptors built up through addMethod. As a Value it returns itself from getObject, and
 * getTypeName labels it SERVICEMETADATA.
 */
package welmeto.inspection;

import welmeto.reader.INamedType;
import welmeto.util.Value;
import welmeto.writer.IUseDirectFieldAccess;

public class ServiceDescriptor extends Value implements INamedType, IInspectionConstants, IUseDirectFieldAccess
  {
   public String version = "1.0";
   public String address;
   /**
    * Empty rather than null, so getFunctions returns a zero-length array before any addMethod
    * call.
    */
   public MethodDescriptor[] functions = new MethodDescriptor[ 0 ];
   public String description = "no description available";

   public void setAddress( String address )
    {
     this.address = address;
    }

   public MethodDescriptor[] getFunctions()
    {
     return functions;
    }

   public void addMethod( MethodDescriptor method )
    {
     // Uses the same grow-by-one copy as addArgument, so the new method lands at the last index
     // after all earlier ones.
     MethodDescriptor[] tempFunctions = new MethodDescriptor[ functions.length + 1 ];
     System.arraycopy( functions, 0, tempFunctions, 0, functions.length );
     functions = tempFunctions;

     functions[ functions.length - 1 ] = method;

    }

   public void setDescription( String description )
    {
     this.description = description;
    }

   @Override
   public Object getObject()
    {
     // The wrapped value is this descriptor itself.
     return this;
    }

   @Override
   public String getTypeName()
   {
    return SERVICEMETADATA;
   }
  }
