/*
 * Exposes deployed EJBs as a single top-level package in the service browser, listing bindings
 * through EJBInspector and loading a bound bean's class into a Service on request. The package
 * appears only when at least one bean is available, and its children and services are resolved by
 * binding name.
 */
package welmeto.management.servicebrowser.browsers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import welmeto.management.EJBInspector;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServicePackage;
import welmeto.management.servicebrowser.ServiceScanner;

public class EJBBrowser implements IServiceBrowser
{
  public String getName()
  {
    return "Enterprise Java Beans";
  }

  public void getServices(ArrayList<ServiceNode> serviceNodeList)
  {
    try
    {
      EJBInspector inspector = new EJBInspector();

      int totalBeans = inspector.getAvailableBeans(null);

      // do not advertise this browser if there are no beans available
      if( totalBeans <= 0 )
        return;

      ServicePackage servicePackage = new ServicePackage();
      servicePackage.Name = getName();
      servicePackage.ChildrenCount++;

      serviceNodeList.add( servicePackage );
    }
    catch( Throwable e ){} // ignore errors while looking for a EJBs
  }

  public Service getService(String service) throws Throwable
  {
    ServiceScanner serviceScanner = new ServiceScanner();

    try
    {
      EJBInspector inspector = new EJBInspector();
   	  Class serviceClass = inspector.getEJBClassByBindingName(service);
      Service serviceObj = serviceScanner.loadService(serviceClass);
      // The service is named by the binding name it was requested under, not by its class name.
      serviceObj.serviceName = service;
      return serviceObj;
    }
    catch (Throwable exception)
    {
      String error = "Can't load class " + service +
                     " from ejb context, due to an error: " + exception.getMessage();

      // The original failure stays attached as the cause.
      throw new Throwable(error, exception);
    }
  }
  
  public boolean cangetServiceChildren(String servicePackage, String parentName)
  {
    // Must match getName exactly, since that is the package name given to the node in getServices.
    return servicePackage.equals("Enterprise Java Beans");
  }

  public Hashtable<String, ServiceNode> getServiceChildren(String servicePackage, String parentName) throws Exception
  {
    EJBInspector inspector = new EJBInspector();
    return inspector.getEJBServices(parentName); 
  }
  
  public boolean init(Map<?,?> prop)
  {
    return true;
  }
}
