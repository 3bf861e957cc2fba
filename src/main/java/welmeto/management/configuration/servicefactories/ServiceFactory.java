/*
 * Data holder that pairs a service class name with its factory class name; the constructor takes
 * the class name first, and ReadOnly stays false unless set.
 */
package welmeto.management.configuration.servicefactories;

import welmeto.writer.IUseDirectFieldAccess;

public class ServiceFactory implements IUseDirectFieldAccess
 {

  public String ServiceFactoryClassName;
  public String ClassName;
  public boolean ReadOnly;


  public ServiceFactory()
   {

   }

   public ServiceFactory( String className, String serviceFactoryClassName )
   {
     ServiceFactoryClassName = serviceFactoryClassName;
     ClassName = className;
   }
 }
