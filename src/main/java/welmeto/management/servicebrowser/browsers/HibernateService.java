/*
 * Service that exposes a trimmed Hibernate Session. The constructor copies only the methods
 * accepted by processMethod from a scanned service, takes over that service's state and attaches
 * the given entity types to its parent. The static processMethod applies the same name and
 * argument rules to MethodDescriptor objects.
 */
package welmeto.management.servicebrowser.browsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import welmeto.inspection.MethodDescriptor;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceDataType;
import welmeto.management.servicebrowser.ServiceMethod;
import welmeto.management.servicebrowser.ServiceMethodArg;
import welmeto.management.servicebrowser.ServiceScanner;
import welmeto.management.servicebrowser.ServiceScannerFilter;

public class HibernateService extends Service
{

  private List<ServiceDataType> Entities;

  public List<ServiceDataType> getEntities()
  {
    return Entities;
  }

  /**
   * The setter copies the list, whereas the constructor keeps the caller's list itself.
   */
  public void setEntities(List<ServiceDataType> entities)
  {
    Entities = new ArrayList<ServiceDataType>( entities );
  }

  public HibernateService()
  {
    super();
  }

  public HibernateService( Service service, List<ServiceDataType> entities ) throws Exception
  {
    Name = service.Name;
    Iterator iterator = service.Items.iterator();

    while( iterator.hasNext() )
    {
      ServiceMethod serviceMethod = (ServiceMethod) iterator.next();
      // Each kept method is re-created with this object passed in. The check runs first because it
      // can rewrite an argument type.
      if(processMethod(serviceMethod)){
        addChildNode( new ServiceMethod(serviceMethod , this) );
      }
    }
    for( ServiceDataType dataType : entities )
    {
      // Adds the entities to the source service's parent.
      service.Parent.addChildNode( dataType );
    }

    ChildrenCount = service.ChildrenCount;
    Constraints = service.Constraints;
    Parent = service.Parent;
    ErrorText = service.ErrorText;
    IsError = service.IsError;
    IsSecure = service.IsSecure;
    // Stores the list by reference, so later additions by the caller are visible here.
    Entities = entities;
  }

  /**
   * Accepted shapes: save, saveOrUpdate, update or delete with one Object argument; load or get
   * with String and Object; delete, find, createQuery, createSQLQuery or getNamedQuery with one
   * String. Other overloads are dropped.
   */
  private boolean processMethod( ServiceMethod serviceMethod ) throws Exception
  {
    List<String> allowedMethods = Arrays.asList("save","saveOrUpdate","update", "delete" );

    if(allowedMethods.contains( serviceMethod.Name ))
    {
      if(serviceMethod.Items.size() == 1 &&  ((ServiceMethodArg) serviceMethod.Items.get( 0 )).DataType.Name.equals( "Object" ) )
      {
        return true;
      }
    }

    if(serviceMethod.Name.equals( "load" ) || serviceMethod.Name.equals( "get" ))
    {
      if(serviceMethod.Items.size() == 2 &&  ((ServiceMethodArg) serviceMethod.Items.get( 0 )).DataType.Name.equals( "String" ) &&
              ((ServiceMethodArg) serviceMethod.Items.get( 1 )).DataType.Name.equals( "Object" ))
      {
        // The second argument's type is changed to Integer in place on the source method, before
        // the method is copied.
        ServiceScanner scanner = new ServiceScanner( new ServiceScannerFilter() );
        ((ServiceMethodArg) serviceMethod.Items.get( 1 )).DataType = scanner.getMappedType( Integer.class );
        return true;
      }
    }

    allowedMethods = Arrays.asList("delete", "find", "createQuery", "createSQLQuery", "getNamedQuery");
    if(allowedMethods.contains( serviceMethod.Name ))
    {
      if(serviceMethod.Items.size() == 1 &&  ((ServiceMethodArg) serviceMethod.Items.get( 0 )).DataType.Name.equals( "String" ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Same rules applied to descriptor type names, but no argument type is rewritten.
   */
  public static boolean processMethod( MethodDescriptor serviceMethod )
  {
    List<String> allowedMethods = Arrays.asList("save","saveOrUpdate","update", "delete" );

    if(allowedMethods.contains( serviceMethod.name ))
    {
      if(serviceMethod.arguments.length == 1 &&  serviceMethod.arguments[ 0 ].type.equals( "Object" ) )
      {
        return true;
      }
    }

    if(serviceMethod.name.equals( "load" ) || serviceMethod.name.equals( "get" ))
    {
      if(serviceMethod.arguments.length == 2 &&  serviceMethod.arguments[ 0 ].type.equals( "String" ) &&
              serviceMethod.arguments[ 1 ].type.equals( "Object" ))
      {
        return true;
      }
    }

    allowedMethods = Arrays.asList("delete", "find", "createQuery", "createSQLQuery", "getNamedQuery");
    if(allowedMethods.contains( serviceMethod.name ))
    {
      if(serviceMethod.arguments.length == 1 &&  serviceMethod.arguments[ 0 ].type.equals( "String" ) )
      {
        return true;
      }
    }

    return false;
  }
}
