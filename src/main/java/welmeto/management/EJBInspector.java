/*
 * Walks a JNDI naming tree to find enterprise beans and turns them into service-browser nodes.
 * getEJBServices lists one context level. It makes nested contexts into ServiceNamespace entries,
 * sized with getAvailableBeans, and other bindings into Service entries built by loadService.
 * loadService chains parent namespaces from the slash-separated name and asks ServiceScanner for
 * the bean's methods, using the class found by getEJBClassByBindingName. getContextBeans instead
 * collects full bean names recursively. Each public lookup method gets its own context from
 * getContext and closes it on its normal path, and a failure on one binding is swallowed so the
 * rest of the listing continues.
 */
package welmeto.management;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

import welmeto.management.security.SecurityConfigurator;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceNamespace;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServiceScanner;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class EJBInspector
{
  private Context context = null;

  public EJBInspector()
  {
  }

  /**
   * Counts the direct children of context that are bean homes, bean objects, or nested contexts
   * whose names pass isBindingNameValid. A null argument means a fresh context from getContext.
   * The context is closed at the end, even one the caller passed in. Example: two homes, one
   * subcontext and one subcontext named thisNode give 2 + 1 = 3.
   */
  public int getAvailableBeans(Context context) throws Exception
  {
    if(context == null)
      context = getContext();
    
   int beans = 0;

   NamingEnumeration<Binding> bindings = context.listBindings("");

   while(bindings.hasMore())
   {
     // A binding whose lookup fails is skipped and not counted.
     try
     {
       Binding binding = bindings.next();

       Object object = context.lookup(binding.getName());

       if(object instanceof EJBHome || object instanceof EJBObject)
       {
         beans++;
       }
       else if(object instanceof Context && isBindingNameValid(binding.getName()))
       {
         // a nested context counts as a single child
         beans++;
       }
     }
     catch(Exception e)
     {
     }
   }

   context.close();

   return beans;
 }

  /**
   * Lists one level of the naming tree for a dotted context name, keyed by node name. Dots become
   * slashes for JNDI, and a trailing slash is added so child lookups use full names. For "a.b",
   * the binding "c" is looked up as "a/b/c", while its security namespace is "a.b.c".
   */
  public Hashtable<String, ServiceNode> getEJBServices(String contextName) throws Exception
  {
    String _contextName = contextName.replaceAll("\\.", "/");
    
    Hashtable<String, ServiceNode> beans = new Hashtable<String, ServiceNode>();
    Context context = getContext();
    NamingEnumeration <Binding> bindings = context.listBindings(_contextName);

    if(!_contextName.equals(""))
    _contextName += "/";

    if(!isContextNameValid(contextName))
      return new Hashtable<String,ServiceNode>();

    while(bindings.hasMore())
    {
      try
      {
        Binding binding = bindings.next();
        Object object = context.lookup(_contextName + binding.getName());

        if(object instanceof Context && isBindingNameValid(binding.getName()))
        {
          ServiceNamespace serviceNamespace = new ServiceNamespace();

          serviceNamespace.Name = binding.getName();

          String namespace = "";

          if(!contextName.equals(""))
            namespace = contextName + ".";

          ServiceNamespace fullNamespace = new ServiceNamespace(namespace + binding.getName(), null);
                      
          // Security is checked against the dotted full name, and on a match the loaded
          // constraints are copied onto the node that is returned.
          if(SecurityConfigurator.isSecure(fullNamespace))
          {
            serviceNamespace.IsSecure = true;
            SecurityConfigurator.loadConstraints(fullNamespace);
            serviceNamespace.Constraints = fullNamespace.Constraints;
          }
          
          serviceNamespace.ChildrenCount =  getAvailableBeans((Context) object);

          // Subcontexts with no countable children are left out of the result.
          if(serviceNamespace.ChildrenCount > 0)
            beans.put(serviceNamespace.Name, serviceNamespace);
        }
        else
        {
          // Other bindings are loaded as services under their full slash path. One that fails to
          // load, or loads with IsError set, is not added.
          String serviceName = _contextName + binding.getName();
          Service service = loadService(serviceName);

          if(service.serviceName != null)
            service.serviceName = serviceName;

          if(service != null && !service.IsError)
            beans.put(service.Name, service);
        }
      }
      catch(Exception e)
      {
      }
    }

    context.close();

    return beans;
  }

  /**
   * Builds a Service for a slash-separated binding name and links it into a fresh chain of
   * ServiceNamespace parents. "a/b/Svc" gives namespace a, namespace b under a, and Service Svc
   * under b, each added to its parent's Items. A name without slashes yields a parentless Service.
   * Its children are the bean methods found by ServiceScanner, and constraints are loaded when
   * security applies. Any Throwable is logged and null is returned.
   */
  public Service loadService(String className)
  {
    Service service = null;

    try
    {
      String[] serviceNamespaces = className.split("/");

      if(serviceNamespaces.length == 1)
      {
        service = new Service(className,null);
      }
      else
      {
        ArrayList<ServiceNode> namespaceList = new ArrayList<ServiceNode>();

        for(int i=0; i<serviceNamespaces.length; i++)
        {
          if(i == 0)
          {
            ServiceNamespace namespace = new ServiceNamespace(serviceNamespaces[i],null);
            
            namespaceList.add(namespace);
          }
          else if(i != serviceNamespaces.length - 1)
          {
            // Middle segments take the namespace created for the previous segment as their parent.
            ServiceNamespace namespace = new ServiceNamespace(serviceNamespaces[i], (ServiceNamespace)namespaceList.get(i-1));
            namespace.Parent.Items.add(namespace);
            namespaceList.add(namespace);
          }
          else
          {
            service = new Service(serviceNamespaces[i], (ServiceNamespace) namespaceList.get(i-1));
            service.Parent.Items.add(service);
          }
        }
      }

      Class ejbClass = getEJBClassByBindingName(className);

      service.Items = new ServiceScanner().getServiceMethods(service, ejbClass);
      service.ChildrenCount = service.Items.size();
      
      if(SecurityConfigurator.isSecure(service))
      {
        service.IsSecure = true;
        SecurityConfigurator.loadConstraints(service);
      }

      return service;
    }
    catch (Throwable e) 
    {      
      if(Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log(ILoggingConstants.EXCEPTION,e);

      service.ErrorText = e.getMessage();
      service.IsError = true;
      
      return null;
    }
  }

  /**
   * Recursively collects the full slash-joined name of every bean home or object under
   * contextName. It descends into subcontexts whose names pass isBindingNameValid. Example: under
   * "a", home "h" and subcontext "s" holding home "k" give "a/h" and "a/s/k".
   */
  public ArrayList<String> getContextBeans(String contextName) throws Exception
  {
    ArrayList<String> beans = new ArrayList<String>();
    Context context = getContext();
    NamingEnumeration <Binding> bindings = context.listBindings(contextName);

    if(!contextName.equals(""))
      contextName += "/";

    if(!isContextNameValid(contextName))
      return new ArrayList<String>();

    while(bindings.hasMore())
    {
      try
      {
        Binding binding = bindings.next();

        Object object = context.lookup(contextName + binding.getName());

        if(object instanceof EJBHome || object instanceof EJBObject)
        {
            beans.add(contextName + binding.getName());
        }

        if(object instanceof Context && isBindingNameValid(binding.getName()))
          beans.addAll(getContextBeans(contextName + binding.getName()));
      }
      catch(Exception e)
      {
      }
    }

    context.close();

    return beans;
  }

  private boolean isContextNameValid(String contextName)
  {
    // every context name is currently accepted
    return true;
  }

  /**
   * Rejects two fixed binding names by exact match, so their subtrees are neither counted nor
   * entered.
   */
  private boolean isBindingNameValid(String bindingName)
  {
    if(bindingName.equals("com.ibm.isc") ||
       bindingName.equals("thisNode"))
      return false;

    return true;
  }

  /**
   * If the bound object's class has a public no-argument create method, the return type of that
   * method is used; otherwise the object's own runtime class is returned. The context is closed on
   * both of these paths.
   */
  public Class<?> getEJBClassByBindingName(String homeName) throws Exception
  {
    Context context = getContext();
    Object object = context.lookup(homeName);
    
    try
    {
      Class<?> homeClass = (Class<?>) object.getClass();
      Method createMethod = homeClass.getMethod("create");
      context.close();
      return (Class<?>) createMethod.getReturnType();
    }
    catch(Exception e)
    {
    }

    context.close();
    return object.getClass();
  }

  /**
   * While the field is null, each call returns a new InitialContext that the caller then closes.
   */
  public Context getContext() throws Exception
  {
    if(context == null)
      return new InitialContext();
    else
      return context;
  }

  public void closeContext() throws Exception
  {
    if(context != null)
       context.close();
  }
}
