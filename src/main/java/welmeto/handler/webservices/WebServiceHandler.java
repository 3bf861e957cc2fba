/*
 * Shared base for handlers that turn a WSDL URL into callable client classes. inspect and invoke
 * both resolve a WebServiceInfo through getWebServiceInfo, which checks a concurrent cache and
 * otherwise calls the subclass's createServiceInfo. Subclasses drive the build through the helpers
 * here for the Ant directory, the temporary directory, resource copying, the package name and the
 * Ant run. The uuid folder name is fixed when the handler is constructed, and createTempDir reuses
 * it on every call.
 */
package welmeto.handler.webservices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import welmeto.config.ORBServerConfig;
import welmeto.config.WebServicesConfig;
import welmeto.exceptions.ServiceException;
import welmeto.handler.IInspectionHandler;
import welmeto.handler.IInvocationHandler;
import welmeto.inspection.ServiceDescriptor;
import welmeto.util.ClassInspector;
import welmeto.util.StreamReader;
import welmeto.util.ThreadContext;
import welmeto.util.UUID;
import welmeto.util.Value;
import welmeto.util.WebServicesUtils;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public abstract class WebServiceHandler implements IInvocationHandler, IInspectionHandler, ILoggingConstants,
                                          IWebservicesConstants
  {
  /**
   * Keyed by the URL string that succeeded, which may carry an appended "?wsdl". Two threads that
   * both miss the cache can both build the same service, and the later put wins.
   */
  private Map<String, WebServiceInfo> serviceCache = new ConcurrentHashMap<String, WebServiceInfo>();
  /**
   * Name of the subfolder used under the system temp directory. When the configuration gives none,
   * the constructor falls back to a random key.
   */
  private String uuid = WebServicesConfig.getWebServicesFolder();

  public abstract WebServiceInfo createServiceInfo( String wsdlURL ) throws Exception;

  protected abstract Object invokeMethod( WebServiceInfo serviceInfo, String function, Object[] arguments ) throws Exception;

  protected abstract void prepareAntDirectory( String path ) throws IOException;

  public WebServiceHandler()
    {
    if( uuid == null )
      uuid = new UUID().getKey();
    }

  /**
   * Failures while building service info are logged and turned into a null descriptor instead of
   * being thrown.
   */
  public ServiceDescriptor inspect( String targetObject ) throws ServiceException
    {
    WebServiceInfo serviceInfo = null;
    try
      {
      serviceInfo = getWebServiceInfo( targetObject );
      }
    catch( Exception exception )
      {
      if( Log.isLogging( Log.ERROR ) )
        Log.log( ERROR, ERROR_LOADING_PARSING_WSDL_DOCUMENT + targetObject );

      if( Log.isLogging( Log.EXCEPTION ) )
        Log.log( Log.EXCEPTION, exception );
      }

    if( serviceInfo == null )
      return null;

    Class bindingClass = serviceInfo.getBindingClass();
    return ClassInspector.inspectClass( bindingClass );
    }

  /**
   * Returns null when the target is not a parseable URL. Errors from building the service or from
   * the call itself propagate to the caller.
   */
  public Value invoke( String targetObject, String function, Object[] arguments ) throws Exception
    {
    WebServiceInfo serviceInfo = getWebServiceInfo( targetObject );
    if( serviceInfo == null )
      return null;
    return new Value( invokeMethod( serviceInfo, function, arguments ) );
    }

  protected String getAntDir() throws IOException
    {
    // ServletContext.getRealPath returns null when the path cannot be translated, for example when
    // the web application is not unpacked on disk. Subclasses then fall back to a temporary
    // directory.
    String antDir = ORBServerConfig.getServletContext().getRealPath( WEBINF_CLASSES );
    if( Log.isLogging( Log.DEBUG ) )
      Log.log( Log.DEBUG, DIRECTORY_ANT_WEB_SERVICES_BUILD + antDir );

    return antDir;
    }

  protected void copyFile( String source, String dest, String antDir ) throws IOException
    {
    // Needs an HttpSession stored for the current thread in ThreadContext. The resource is read
    // through that session's servlet context.
    HttpSession httpSession = welmeto.util.ThreadContext.httpSession.get();
    final InputStream stream = httpSession.getServletContext().getResourceAsStream( source );

    byte[] fileBytes = StreamReader.readStream( stream );

    File destFile = new File( antDir, dest );
    // Creates the parent folders so that destinations such as "lib/axis.jar" can be written.
    new File( destFile.getParent() ).mkdirs();

    FileOutputStream fos = new FileOutputStream( destFile );
    fos.write( fileBytes );
    fos.flush();
    fos.close();
    }

  protected String createTempDir() throws IOException
    {
    if( Log.isLogging( Log.DEBUG ) )
      Log.log( Log.DEBUG, CREATING_TEMPORARY_DIRECTORY );


    // user.dir is used only when java.io.tmpdir is not set.
    File tempDir = new File( System.getProperty( JAVA_IO_TMPDIR, System.getProperty( USER_DIR ) ) );
    if( !tempDir.exists() )
      tempDir.mkdirs();

    tempDir = new File( tempDir, uuid );
    if( !tempDir.exists() )
      tempDir.mkdirs();

    if( Log.isLogging( Log.DEBUG ) )
      Log.log( Log.DEBUG, TEMPORARY_DIRECTORY_IS + tempDir.getAbsolutePath() );

    // The directory is prepared before its path is returned, so the build file exists by the time
    // runAntBuild opens it.
    prepareAntDirectory( tempDir.getAbsolutePath() );
    // File.delete cannot remove a non-empty directory, so this takes effect at JVM exit only if
    // the folder is empty by then.
    tempDir.deleteOnExit();
    return tempDir.getAbsolutePath();
    }


  // Replaces every character that cannot start a Java identifier with '_', digits after the first
  // character aside, so that addresses differing in a port or a digit get packages of their own
  protected String getPackageFolder( String targetObject )
    {
    int len = targetObject.length();
    StringBuilder fileFriendlyName = new StringBuilder( len );
    for ( int i = 0; i < len; i++)
    {
    char c = targetObject.charAt( i );
    fileFriendlyName.append( Character.isJavaIdentifierStart( c ) || i > 0 && Character.isDigit( c ) ? c : '_' );
    }

    return fileFriendlyName.toString();
    }

  protected void runAntBuild( String serviceName, String packageName, String antDir, boolean isTempDir, String buildFileName ) throws IOException
    {
    // An existing package directory counts as a finished build, so the whole build is skipped and
    // previously generated classes are reused.
    File testDir = new File( antDir + ( isTempDir ? "/classes/" : SLASH ) + packageName );

    if( !testDir.exists() )
      {
      Project project = new Project();
      project.init();

      File buildFile = new File( antDir + SLASH + buildFileName );

      project.setProperty( WORKDIR, isTempDir ? "." : DOUBLE_PERIOD );
      project.setProperty( ENDPOINT, serviceName );
      project.setProperty( PACKAGENAME, packageName );
      project.setProperty( ANTDIR, antDir );

      // Parses the build file into the project. It must already exist in antDir.
      ProjectHelper.configureProject( project, buildFile );

      // The default target runs first, then the WSDL load, code generation and compile targets in
      // that order.
      project.executeTarget( project.getDefaultTarget() );

      if( Log.isLogging( Log.DEBUG ) )
        Log.log( Log.DEBUG, "loading WSDL document" );
      project.executeTarget( LOAD_WSDL );

      if( Log.isLogging( Log.DEBUG ) )
        Log.log( Log.DEBUG, "generating Java code for the WSDL" );
      project.executeTarget( RUN_WSDL2JAVA );

      if( Log.isLogging( Log.DEBUG ) )
        Log.log( Log.DEBUG, "compiling Java code" );

      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final PrintStream ps = new PrintStream( baos );

      // capture compiler errors written to stderr
      final PrintStream originalErr = System.err;
      // System.err is process-wide, so anything other threads write to stderr during the compile
      // also goes into this buffer.
      System.setErr( ps );

      try
        {
        project.executeTarget( COMPILE );
        }
      catch( Exception e )
        {
        // The captured compiler output is logged only on failure, then the error is rethrown
        // wrapped. On success the buffer is discarded, and finally always restores the original
        // stream.
        ps.flush();
        if( Log.isLogging( Log.EXCEPTION ) )
          Log.log( Log.EXCEPTION, new String( baos.toByteArray() ) );
        throw new RuntimeException( e );
        }
      finally
        {
        System.setErr( originalErr );
        }
      }
    }

  /**
   * Returns the first port, in map iteration order, that has a SOAPAddress extensibility element,
   * or null if there is none.
   */
  private static Port getFirstSOAPPort( Definition wsdl )
    {
    Map servicesMap = wsdl.getServices();
    Iterator servicesIterator = servicesMap.values().iterator();
    while( servicesIterator.hasNext() )
      {
      Service service = (Service)servicesIterator.next();
      Iterator ports = service.getPorts().values().iterator();
      while( ports.hasNext() )
        {
        Port port = (Port)ports.next();
        Iterator portExtElementsIterator = port.getExtensibilityElements().iterator();
        while( portExtElementsIterator.hasNext() )
          {
          Object obj = portExtElementsIterator.next();
          if( obj instanceof SOAPAddress )
            return port;
          }
        }
      }

    return null;
    }

  /**
   * Lookup order: the exact key, then the key with "?wsdl" appended, then a prefix match through
   * WebServicesUtils. Only after all three miss is a new build attempted.
   */
  private WebServiceInfo getWebServiceInfo( String targetObject ) throws Exception
    {
    WebServiceInfo serviceInfo = serviceCache.get( targetObject );
    if( serviceInfo == null )
      serviceInfo = serviceCache.get( targetObject );

    if( serviceInfo == null )
      serviceInfo = serviceCache.get( targetObject + "?wsdl" );

    if( serviceInfo == null )
      serviceInfo = WebServicesUtils.lookupByPrefix( targetObject, serviceCache );

    if( serviceInfo == null )
    {
    try
      {
      // Strings that do not parse as URLs give null, without any build being attempted.
      new URL( targetObject );
      }
    catch( MalformedURLException exception )
      {
      return null;
      }

      try
        {
        serviceInfo = createServiceInfo( targetObject );
        }
      catch( Exception e )
        {
          // Any failure is retried once with "?wsdl" appended. An exception from that retry
          // propagates. If the target already ended in "?wsdl", the first exception is dropped and
          // null is returned.
          if( !targetObject.endsWith( "?wsdl" ) )
          {
          targetObject += "?wsdl";
          serviceInfo = createServiceInfo( targetObject );
          }
        }
        if( serviceInfo != null )
          serviceCache.put( targetObject, serviceInfo );
      }

    return serviceInfo;
    }
  }
