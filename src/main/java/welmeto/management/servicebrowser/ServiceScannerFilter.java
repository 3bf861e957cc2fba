/*
 * Decides which classes, packages, jars, methods and services the service scanner keeps, using
 * exclusion lists that are read from the server config on every call. A class is kept when its
 * package passes both package lists, every method is kept, and a service is kept only if it has at
 * least one item.
 */
package welmeto.management.servicebrowser;

import java.lang.reflect.Method;
import java.util.ArrayList;

import welmeto.config.ORBServerConfig;

public class ServiceScannerFilter implements IServiceScannerFilter
{
  public boolean isUseClass(Class type)
  {
    return isUseType(type);
  }

  public boolean isUseMethod(Method method) {
    return true;
  }
  
  public static boolean isUseJar(String name)
  {
    ArrayList<String> excludedJars = (ArrayList<String>)ORBServerConfig.getORBConfig().getProperty("excludeJarsFromConsole");
    // A jar is excluded when its name matches a list entry either as given or in lower case.
    return !excludedJars.contains(name) && !excludedJars.contains(name.toLowerCase());
  }

  public boolean isUseType(Class type)
  {
    if( type == null )
      return false;

    String nameSpace = "";
    if (type.getName().lastIndexOf('.') != -1)
      nameSpace = type.getName().substring(0, type.getName().lastIndexOf('.'));

    return isUsePackage(nameSpace);
  }

  public boolean isUseService(Service service)
  {
    return service.Items.size() > 0;
  }

  public boolean isUsePackage(String name)
  {
    ArrayList<String> excludedPackages = (ArrayList<String>)ORBServerConfig.getORBConfig().getProperty("excludePackagesFromConsoleStartsWith");
    for (String excludePackage : excludedPackages) {
      if (name.startsWith(excludePackage))
        return false;
    }
    excludedPackages = (ArrayList<String>)ORBServerConfig.getORBConfig().getProperty("excludePackagesFromConsoleEquals");
    return !excludedPackages.contains(name);
  }
}
