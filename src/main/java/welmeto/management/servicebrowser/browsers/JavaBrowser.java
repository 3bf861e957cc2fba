/*
 * Builds the console's tree of deployed classes. getServices adds this browser's single top node
 * only when the top-level listing is not empty. getServiceChildren groups class names by their
 * next package segment below the asked package, and loads as services the classes that sit
 * directly in it. getService loads one class by name. Each call reads the class names afresh
 * through ClassUtils with the jar filter, and all of them share one ServiceScannerFilter for the
 * package and service checks.
 */
package welmeto.management.servicebrowser.browsers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import welmeto.management.security.SecurityConfigurator;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceNamespace;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServicePackage;
import welmeto.management.servicebrowser.ServiceScanner;
import welmeto.management.servicebrowser.ServiceScannerFilter;
import welmeto.util.ClassUtils;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The classes deployed in the web application (WEB-INF/classes and the jars of WEB-INF/lib), by
 * package, less the jars and packages the console excludes (ServiceScannerFilter).
 */
public class JavaBrowser implements IServiceBrowser
{
  private ServiceScannerFilter filter = new ServiceScannerFilter();

  public String getName()
  {
    return "Java Objects";
  }

  /**
   * Adds the top-level node when a deployed class or package is shown.
   */
  public void getServices( ArrayList<ServiceNode> serviceNodeList )
  {
    try
    {
      ServicePackage servicePackage = new ServicePackage();
      servicePackage.Name = getName();
      // The count is the size of the full top-level listing (parentName ""), so the top-level
      // classes are loaded as services here too; a count of zero hides the browser.
      servicePackage.ChildrenCount = getServiceChildren( getName(), "" ).size();

      if( servicePackage.ChildrenCount > 0 )
        serviceNodeList.add( servicePackage );
    }
    catch( Throwable error )
    {
      // Any failure, including an Error thrown while loading classes, is only logged and leaves
      // the list unchanged.
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Java browser is unable to list the deployed classes", error );
    }
  }

  /**
   * The service of a deployed class that the console shows; null for any other name.
   */
  public Service getService( String service ) throws Throwable
  {
    // Both checks must pass: for "a.b.C", package "a.b" must be allowed, and "a.b.C" must be among
    // the class names of the allowed jars.
    if( !filter.isUsePackage( getNamespace( service ) ) || !ClassUtils.getClassNames( ServiceScannerFilter::isUseJar ).contains( service ) )
      return null;

    Service serviceObj = new ServiceScanner( filter ).loadService( service );

    if( serviceObj != null )
      serviceObj.serviceName = service;

    return serviceObj;
  }

  public boolean cangetServiceChildren( String servicePackage, String parentName )
  {
    // Only this browser's own top node has children; parentName is not checked.
    return servicePackage.equals( getName() );
  }

  /**
   * The namespaces one level below parentName ("" for the top), each counting the classes below
   * it, and the services of the classes in parentName itself that have methods.
   */
  public Hashtable<String, ServiceNode> getServiceChildren( String servicePackage, String parentName ) throws Exception
  {
    ServiceScanner serviceScanner = new ServiceScanner( filter );
    Hashtable<String, ServiceNode> result = new Hashtable<String, ServiceNode>();

    for( String className : ClassUtils.getClassNames( ServiceScannerFilter::isUseJar ) )
    {
      String nameSpace = getNamespace( className );

      // Names with '$' are nested or anonymous classes, which are not listed on their own.
      if( className.indexOf( '$' ) != -1 || !filter.isUsePackage( nameSpace ) )
        continue;

      // Classes directly in parentName become services; classes in deeper packages only add to the
      // count of a namespace node.
      if( nameSpace.equals( parentName ) )
      {
        Service service = serviceScanner.loadService( className );

        // loadService can give null or a service marked IsError, and both are left out, as is any
        // service the filter rejects.
        if( service != null && !service.IsError && filter.isUseService( service ) )
        {
          service.serviceName = className;
          result.put( className, service );
        }
      }
      else if( parentName.length() == 0 || nameSpace.startsWith( parentName + "." ) )
      {
        // With parentName "a" and nameSpace "a.b.c", startIndex is 2, endIndex is 3 and partName
        // is "b"; with parentName "" the first segment, "a", is taken.
        int startIndex = parentName.length() > 0 ? parentName.length() + 1 : 0;
        int endIndex = nameSpace.indexOf( '.', startIndex );

        // When there is no further dot, the segment runs to the end, so "a.b" under "a" gives "b".
        if( endIndex == -1 )
          endIndex = nameSpace.length();

        String partName = nameSpace.substring( startIndex, endIndex );

        // Many classes share a segment, so its node is made and checked for security once; the
        // check uses the full prefix, such as "a.b", and the node named by its last segment
        // receives the constraints.
        if( !result.containsKey( partName ) )
        {
          ServiceNamespace serviceNamespace = new ServiceNamespace( partName, null );
          ServiceNamespace fullNamespace = new ServiceNamespace( nameSpace.substring( 0, endIndex ), null );

          if( SecurityConfigurator.isSecure( fullNamespace ) )
          {
            SecurityConfigurator.loadConstraints( fullNamespace );
            serviceNamespace.Constraints = fullNamespace.Constraints;
            serviceNamespace.IsSecure = true;
          }

          result.put( partName, serviceNamespace );
        }

        // Every class at any depth below the segment counts, so "a.b.C" and "a.b.c.D" both add to
        // "b" under "a".
        result.get( partName ).ChildrenCount++;
      }
    }

    return result;
  }

  public boolean init( Map<?, ?> prop )
  {
    return true;
  }

  private static String getNamespace( String className )
  {
    int lastDot = className.lastIndexOf( '.' );
    // A class name with no dot is in the default package, which is returned as "".
    return lastDot == -1 ? "" : className.substring( 0, lastDot );
  }
}
