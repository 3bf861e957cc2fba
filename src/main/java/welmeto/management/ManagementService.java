/*
 * Backs the console's service operations: listing services from the configured service browsers,
 * generating client code for one service, and resolving server URLs and upload paths. Listing asks
 * each IServiceBrowser in configured order. generateCode remembers, in a static cache shared by
 * all instances, which browser resolved a service path, so later calls go straight to it. Before
 * handing the service, endpoint URL and generation mode to Codegenerator, it renames the service
 * tree through the serialization prefix config. URL helpers read the current HTTP request from
 * thread context unless welmetoURL has been set.
 */
package welmeto.management;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import welmeto.DownloadServlet;
import welmeto.config.ORBServerConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.codegen.Codegenerator;
import welmeto.management.codegen.EGenerationMode;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceMethod;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.util.ClassLoaders;
import welmeto.util.Paths;
import welmeto.util.ThreadContext;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.red5.Red5PropertyUtil;

public class ManagementService implements ILoggingConstants
{
  /**
   * The upload flag is read from the deployment config when each instance is constructed, so every
   * getBackEndSettings call reflects the config at that moment.
   */
  public class BackEndSettings
  {
    public boolean EnableConsoleUpload = ORBServerConfig.getORBConfig().getDeploymentHandler().isEnableConsoleUpload();
  }

  /**
   * When non-null, getEndpointURL returns this in place of the request URL, so it also becomes the
   * base of getRootURL.
   */
  public static String welmetoURL = null;

  /**
   * Maps a service path to the browser that last resolved it. Being static, it is shared by all
   * instances, and Hashtable synchronizes each individual call.
   */
  private static Hashtable<String, IServiceBrowser> browserCache = new Hashtable<String, IServiceBrowser>();

  /**
   * Each configured browser appends its top-level nodes to one shared list, which is then sorted
   * with ServiceNode.sort and returned as a new list.
   */
  public ArrayList<ServiceNode> getServices() throws Exception
  {
    ArrayList<ServiceNode> packages = new ArrayList<ServiceNode>();

    List<IServiceBrowser> serviceBrowsers = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();

    for( IServiceBrowser browser : serviceBrowsers )
    {
      browser.getServices(packages);
    }

    ArrayList<ServiceNode> nodes = new ArrayList<ServiceNode>();
    
    for( ServiceNode servicePackage : packages )
    {
      nodes.add(servicePackage);
    }

    ServiceNode.sort(nodes);

    ArrayList<ServiceNode> result = new ArrayList<ServiceNode>();

    for (ServiceNode node : nodes)
    {
      result.add(node);
    }

    return result;
  }

 /**
  * The first browser, in configured order, that accepts the package and parent supplies the
  * children, with namespaces returned first. If none accepts, an exception names the package.
  */
 public ArrayList<ServiceNode> getServiceChildren(String servicePackage, String parentName) throws Exception
 {
   List<IServiceBrowser> serviceBrowsers = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();

   for( IServiceBrowser browser : serviceBrowsers )
   {
     if( browser.cangetServiceChildren(servicePackage, parentName) )
       return convert(browser.getServiceChildren( servicePackage, parentName ));
   }

   throw new Exception("unknown service - " + servicePackage);
 }


  /**
   * className is a service path, optionally followed by '^' and a method name. For example,
   * "pkg/Svc^save" looks up "pkg/Svc" and marks its method save as Called.
   */
  public CodegeneratorResult generateCode( String className, ArrayList args,
                                           int type, boolean saveOnServer, boolean fullCode ) throws Exception
  {
    Service service = null;
    String servicePath = className.split("\\^")[0];

    ArrayList<Throwable> browserExceptions = new ArrayList<Throwable>();

    // On a cache miss, browsers are tried in order until one returns a service, and that browser
    // is cached. Exceptions are collected rather than thrown, so the remaining browsers still get
    // a turn.
    if (!ManagementService.browserCache.containsKey(servicePath))
    {
      List<IServiceBrowser> serviceBrowsers = ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();

      for (IServiceBrowser browser : serviceBrowsers)
      {
        try
        {
          service = browser.getService(servicePath);

          if (service != null)
          {
            ManagementService.browserCache.put(servicePath, browser);
            break;
          }
        }
        catch (Throwable t)
        {
          browserExceptions.add(t);
        }
      }
    }
    else
    {
      IServiceBrowser browser = ManagementService.browserCache.get(servicePath);

      try
      {
        service = browser.getService(servicePath);
      }
      catch (Throwable t)
      {
        browserExceptions.add(t);
      }
    }

    // Errors are logged only when no service was found. The cache entry is dropped so the next
    // call searches all browsers again.
    if (service == null)
    {
      ManagementService.browserCache.remove(servicePath);

      for (Throwable t : browserExceptions)
      {
        String error = t.getMessage();
        if (Log.isLogging(ILoggingConstants.ERROR))
          Log.log(ILoggingConstants.ERROR, error);

        if (Log.isLogging(ILoggingConstants.EXCEPTION))
          Log.log(ILoggingConstants.EXCEPTION, error, t);

      }

      throw new Exception("Service " + className + " not found");
    }

    //calculating prefixed file name
    service = (Service) addServicePrefix(service);

    // Only the first method whose Name matches is flagged.
    if ( className.indexOf('^') != -1 )
    {
      String methodName = className.split("\\^")[1];

      for (int i = 0; i < service.Items.size(); i++)
      {
        if (((ServiceMethod)service.Items.get(i)).Name.equals(methodName))
        {
          ((ServiceMethod)service.Items.get(i)).Called = true;
          break;
        }
      }
    }

    Codegenerator codegen = new Codegenerator();

    // fullCode selects the generation mode here, and it is also passed on when the zip is saved.
    CodegeneratorResult codegeneratorOutput = codegen.generate( service, type, args, getEndpointURL(), EGenerationMode.parseBoolean( fullCode ) );
    codegeneratorOutput.LineCount = codegeneratorOutput.Result.getLineCount();
    codegeneratorOutput.Info = "";

    // The zip is written only when saveOnServer is set.
    if( saveOnServer )
      codegeneratorOutput.saveToZip( fullCode, saveOnServer, type );

    return codegeneratorOutput;
  }

  public void ping() {}

  public ArrayList<CodegenFormat> getCodegenFormats()
  {
    return ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormats();
  }

  /**
   * Climbs to the root of the node's tree and rewrites every name in that tree, in place, with the
   * configured serialization prefix. The node passed in is returned, now carrying its prefixed
   * name.
   */
  public static ServiceNode addServicePrefix( ServiceNode service)
  {
    ServiceNode parentNode = service;

    while(parentNode.Parent != null)
      parentNode = parentNode.Parent;

    parentNode = analyzeNode(parentNode);

    return service;
  }

  /**
   * Renames this node, then recurses depth-first into Items. Nodes are changed in place, so the
   * returned value is the same object.
   */
  public static ServiceNode analyzeNode(ServiceNode service)
  {
    SerializationConfigHandler serializationConfigHandler = ORBServerConfig.getORBConfig().getSerializationConfig();
    service.Name = serializationConfigHandler.getWithPrefix(service.Name);

    for(ServiceNode node : service.Items)
      node = analyzeNode(node);

    return service;
  }

  /**
   * Adds a jar to the context class loader by calling the protected URLClassLoader.addURL through
   * reflection. If the loader is not a URLClassLoader or the call fails, the failure is only
   * logged, with a message asking for a restart.
   */
  public static void uploadJar( String fileName )
  {
    try
    {
      URLClassLoader sysloader = (URLClassLoader)ClassLoaders.getContextClassLoader();

      Class<URLClassLoader> sysclass = URLClassLoader.class;

      Method method = sysclass.getDeclaredMethod("addURL",URL.class);
      method.setAccessible(true);
      method.invoke(sysloader, new Object[] { new File(fileName).toURI().toURL() });
    }
    catch( Throwable t )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, "Unable to add " + fileName + " to the classpath. Please restart server to activate changes." );
    }
  }

  /**
   * Strips the servlet mapping and a trailing /console from the endpoint URL. A URL ending in
   * /app/console/welmeto.wo is cut at welmeto.wo, loses the trailing slash, then drops the 8
   * characters of /console, leaving it ending in /app.
   */
  public static String getRootURL()
  {
    String endpointURL = getEndpointURL();

    int servletMappingIndex = endpointURL.indexOf( "welmeto.wo" );

    if( servletMappingIndex > -1 )
      endpointURL = endpointURL.substring( 0, servletMappingIndex );

    if( endpointURL.endsWith( "/" ) )
      endpointURL = endpointURL.substring( 0, endpointURL.length() - 1 );

    if( endpointURL.endsWith( "/console" ) )
      endpointURL = endpointURL.substring( 0, endpointURL.length() - 8 );

    return endpointURL;
  }

  public static String getEndpointURL()
  {
    // A preset welmetoURL overrides anything derived from the request.
    if( welmetoURL != null )
      return welmetoURL;

    String url;

    try
    {
      url = new String(ThreadContext.getHttpRequest().getRequestURL());
    }
    catch (Exception e)
    {
      // Falls back to the request held by DownloadServlet when reading it from the thread context
      // throws.
      url = new String(DownloadServlet.getHttpRequest().getRequestURL());
    }

    // Requests that arrive at codegen.wo report the welmeto.wo endpoint instead; \b keeps matches
    // to the whole word.
    return url.replaceAll("\\bcodegen\\.wo\\b", "welmeto.wo");
  }

  /**
   * Returns the path of uri plus ".zip" inside the upload folder, after canonicalizing both paths
   * to confirm the file lies inside that folder. A uri such as "../x" resolves outside and raises
   * IllegalArgumentException, as does a path that cannot be canonicalized.
   */
  public static String getZipFilePath(String uri)
  {
    String uploadPath = Paths.getWelmeToPath() + File.separator + "upload";
    String zipFilePath = uploadPath + File.separator + uri + ".zip";

    try
    {
      String uploadDir = new File( uploadPath ).getCanonicalPath();
      String zipFile = new File( zipFilePath ).getCanonicalPath();

      if( !zipFile.startsWith( uploadDir + File.separator ) )
        throw new IllegalArgumentException( "Invalid file name - " + uri );
    }
    catch( IOException e )
    {
      throw new IllegalArgumentException( "Invalid file name - " + uri, e );
    }

    return zipFilePath;
  }

  /**
   * Splits the browser's map into namespaces and services, sorts each group, and returns
   * namespaces first. The keys only serve to reach the values, so their enumeration order does not
   * affect the result.
   */
  private ArrayList<ServiceNode> convert(Hashtable<String, ServiceNode> result)
  {
    ArrayList<ServiceNode> services = new ArrayList<ServiceNode>();
    ArrayList<ServiceNode> namespaces = new ArrayList<ServiceNode>();

    Enumeration<String> keys = result.keys();

    while (keys.hasMoreElements())
    {
      ServiceNode item = result.get(keys.nextElement());

      if( item.isNamespace() )
        namespaces.add(item);
      else
        services.add(item);
    }

    ServiceNode.sort(namespaces);
    ServiceNode.sort(services);

    namespaces.addAll(services);

    return namespaces;
  }

  public static List<IServiceBrowser> getServiceBrowsers()
  {
    return ORBServerConfig.getServiceBrowsersConfig().getServiceBrowsers();
  }

  public String getMessagingServerEndpoint()
  {
    String rtmpPort = Red5PropertyUtil.getRTMPPort();

    if( rtmpPort == null )
      return null;

    return "rtmp://" + ThreadContext.httpRequest.get().getServerName() + ":" + rtmpPort;
  }

  public BackEndSettings getBackEndSettings()
  {
    return new BackEndSettings();
  }
}
