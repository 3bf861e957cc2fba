/*
 * Exposes Grails service artefacts in the service browser. A top-level package is listed when the
 * Spring context holds a grailsApplication with at least one service. Below it, a tree is built
 * one package segment at a time, and leaf services are loaded through a ServiceScanner whose
 * filter drops methods matching the configured ignore list. The filter reads the list that init
 * stores.
 */
package welmeto.management.servicebrowser.browsers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsClass;
import org.codehaus.groovy.grails.commons.GrailsServiceClass;
import org.codehaus.groovy.grails.web.util.WebUtils;

import welmeto.config.ORBServerConfig;
import welmeto.management.SpringInspector;
import welmeto.management.security.SecurityConfigurator;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.management.servicebrowser.IServiceScannerFilter;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceNamespace;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServicePackage;
import welmeto.management.servicebrowser.ServiceScanner;
import welmeto.management.servicebrowser.ServiceScannerFilter;
import welmeto.util.ClassLoaders;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class GrailsBrowser implements IServiceBrowser
{
  /**
   * Substrings read from the ignore property in init; any method whose name contains one is left
   * out of loaded services.
   */
  public List<String> ignored;
  
  private IServiceScannerFilter filter = new GrailsServiceFilter();
  
  public String getName()
  {
    return "Grails services";
  }

  public void getServices(ArrayList<ServiceNode> serviceNodeList)
  {
    try
    {
      SpringInspector inspector = new SpringInspector();
      // Checking for the bean first keeps Spring applications without Grails from reaching the
      // Grails lookup.
      if( inspector.getApplicationContext().containsBean( "grailsApplication" ) )
      {
        GrailsApplication app = WebUtils.lookupApplication( ORBServerConfig.getServletContext() );
        
        GrailsClass[] grailsServices = app.getArtefacts( "Service" );
        
        if( grailsServices.length > 0 )
        {
          ServicePackage servicePackage = new ServicePackage();
          servicePackage.Name = getName();
          servicePackage.ChildrenCount++;
          serviceNodeList.add( servicePackage );
        }
      }
    }
    catch( Throwable error )
    {
      // The error is logged twice, at ERROR as a message and at EXCEPTION with the stack, and the
      // package is simply omitted.
      String errorStr = "Grails Server Browser is unable to inspect deployed services due to an error";
      if (Log.isLogging(ILoggingConstants.ERROR))
        Log.log(ILoggingConstants.ERROR, errorStr);
      
      if (Log.isLogging(ILoggingConstants.EXCEPTION))
        Log.log(ILoggingConstants.EXCEPTION, errorStr, error);
    }
  }

  public Service getService(String service) throws Throwable
  {
    try
    {
      // Here the service name is the fully qualified class name.
      Class<?> serviceClass = ClassLoaders.loadClass(service);
      ServiceScanner serviceScanner = new ServiceScanner();
      Service serviceObj = serviceScanner.loadService(serviceClass);
      serviceObj.serviceName = service;
      return serviceObj;
    }
    catch (Throwable exception)
    {
      String error = "Can't load class " + service +
                     " with Grails Browser, due to an error: " + exception.getMessage();

      throw new Throwable(error, exception);
    }
  }
  
  public boolean cangetServiceChildren(String servicePackage, String parentName)
  {
    return servicePackage.equals("Grails services");
  }

  public Hashtable<String, ServiceNode> getServiceChildren(String servicePackage, String parentName) throws Exception
  {
    // Scanner built with the Grails filter, so ignored methods never reach the loaded services.
    ServiceScanner serviceScanner = new ServiceScanner(filter);
    Hashtable<String, ServiceNode> result = new Hashtable<String, ServiceNode>();

    GrailsApplication application = WebUtils.lookupApplication( ORBServerConfig.getServletContext() );

    GrailsClass[] grailsServices = application.getArtefacts( "Service" );

    for( GrailsClass grailsClass : grailsServices )
    {
      GrailsServiceClass serviceClass = (GrailsServiceClass) grailsClass;
      String nameSpace = null;

      if (serviceClass.getFullName().lastIndexOf('.') != -1)
        nameSpace = serviceClass.getFullName().substring(0, serviceClass.getFullName().lastIndexOf('.'));
      else
        nameSpace = "";

      // Example: parentName com.acme and class com.acme.billing.InvoiceService give nameSpace
      // com.acme.billing and startIndex 9. There is no further dot, so endIndex is 16 and the
      // child segment is billing. A service whose nameSpace equals parentName fails the startIndex
      // check and is loaded as a leaf instead.
      if (nameSpace != null && (nameSpace.startsWith(parentName) || parentName.equals("")))
      {
        int startIndex = parentName.length() > 0 ? parentName.length() + 1 : 0;
      
        if (startIndex < nameSpace.length())
        {
          int endIndex = nameSpace.indexOf('.', startIndex);
      
          if (endIndex == -1)
            endIndex = nameSpace.length();
      
          String partName = nameSpace.substring(startIndex, endIndex);
      
          // The first service under a segment creates its namespace node, with security looked up
          // on the full path such as com.acme.billing; later services only raise its count.
          if (!result.containsKey(partName))
          {
            ServiceNamespace serviceNamespace = new ServiceNamespace(partName, null);
            ServiceNamespace fullNamespace = new ServiceNamespace(nameSpace.substring(0, endIndex), null);
            if (SecurityConfigurator.isSecure(fullNamespace))
            {
              SecurityConfigurator.loadConstraints(fullNamespace);
              serviceNamespace.Constraints = fullNamespace.Constraints;
              serviceNamespace.IsSecure = true;
            }
            result.put(partName, serviceNamespace );
          }

          // Counts services anywhere below the segment, not just direct children.
          result.get(partName).ChildrenCount++;
        }
        else
        {
          Service service = null;
          service = serviceScanner.loadService(serviceClass.getFullName());
          service.serviceName = serviceClass.getFullName();
          // Only services with a positive ChildrenCount are listed.
          if (service.ChildrenCount > 0)
            result.put(serviceClass.getFullName(), service);

        }
      }

    }
    
    return result;
  }
  
  public boolean init(Map<?,?> prop)
  {
    // Unchecked cast; the value is kept as given, which is null if the property is absent.
    this.ignored = (List<String>) prop.get("ignore");
    try
    {
      // Probes that Spring inspection works and that Grails classes load; either failure disables
      // the browser.
      new SpringInspector();
      ClassLoaders.loadClass( "org.codehaus.groovy.grails.commons.GrailsApplication" );
      return true;
    }
    catch( Throwable e )
    {
      return false;
    }
  }

  /**
   * Example: with ignored containing set, both setName and reset are excluded, since the match is
   * by substring anywhere in the name.
   */
  class GrailsServiceFilter extends ServiceScannerFilter
  {
    @Override
    public boolean isUseMethod( Method method )
    {
      for( String ignoredMethod : ignored )
      {
        if( method.getName().contains( ignoredMethod ) )
          return false;
      }
      
      return true;
    }
  }
}
