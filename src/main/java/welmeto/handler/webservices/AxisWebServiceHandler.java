/*
 * Builds an Axis client for a WSDL address and calls its operations. createServiceInfo turns the
 * URL into a package name and runs the Ant build, either into WEB-INF/classes or, when that has no
 * real path, into a temporary directory that prepareAntDirectory has filled. It then loads the
 * generated Stub and Locator classes and reads the SOAP address from the WSDL. invokeMethod later
 * builds a new stub for that address on every call and invokes the named operation by reflection.
 */
package welmeto.handler.webservices;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import welmeto.config.ORBServerConfig;
import welmeto.handler.IInspectionHandler;
import welmeto.handler.IInvocationHandler;
import welmeto.util.ClassLoaders;
import welmeto.util.Invocation;
import welmeto.util.log.Log;

public class AxisWebServiceHandler extends WebServiceHandler implements IWebservicesConstants, IInspectionHandler, IInvocationHandler
 {
  @Override
  public String getName()
    {
    return AXIS_WEB_SERVICE_HANDLER;
    }

  protected String getAxisBuildFile()
    {
    return AXISBUILD_XML;
    }

  @Override
  public WebServiceInfo createServiceInfo( String wsdlURL ) throws Exception
    {
    boolean isTempDir = false;
    ClassLoader classLoader = null;
    String packageFolder = getPackageFolder( wsdlURL );

    // The package name is added to this configuration property before the build runs, so the
    // property is set even if the build later fails.
    ORBServerConfig.getORBConfig().addPropertyValue( "excludePackagesFromConsoleStartsWith", packageFolder );

    String antDir = getAntDir();
      // A null Ant directory means the servlet context could not map WEB-INF/classes to a real
      // path. createTempDir then creates the directory and also copies in the build file and jars.
      if( antDir == null )
        {
        isTempDir = true;
        antDir = createTempDir();
        }
      runAntBuild( wsdlURL, packageFolder, antDir, isTempDir, getAxisBuildFile() );
      // Only classes compiled into the temporary directory get a class loader of their own.
      // Classes built under WEB-INF/classes are loaded through the context class loader instead.
      if( isTempDir )
        classLoader = createClassLoader( "file://" + antDir + "/classes/" );

    if( classLoader == null )
      classLoader = ClassLoaders.getContextClassLoader();

    // Each class is found by file-name suffix, such as "Stub.class". If either is null, the build
    // produced no matching file.
    Class bindingClass = loadClass( BINDINGSTUB, isTempDir, antDir, packageFolder, classLoader );
    Class locatorClass = loadClass( SERVICELOCATOR, isTempDir, antDir, packageFolder, classLoader );

    if( bindingClass == null || locatorClass == null )
      throw new RuntimeException( String.format( "Can not create class loader for %s", wsdlURL ) );

    // The endpoint is null when the WSDL cannot be parsed or has no SOAP address, and it is stored
    // in the WebServiceInfo as null.
    String endpoint = getEndPoint( wsdlURL, locatorClass );
    return new WebServiceInfo( bindingClass, endpoint, wsdlURL );
    }

  protected ClassLoader createClassLoader( String url ) throws MalformedURLException
    {
    ClassLoader classLoader = null;
    URL[] urls = new URL[ 1 ];
    urls[ 0 ] = new URL( url );

    classLoader = new URLClassLoader( urls, ClassLoaders.getContextClassLoader() );
    return classLoader;
    }


  @Override
  protected void prepareAntDirectory( String path ) throws IOException
    {
    // The build file is copied only when it is absent, so an existing copy is kept.
    if( !new File( path, AXISBUILD_XML ).exists() )
      {
      if( Log.isLogging( Log.DEBUG ) )
        Log.log( Log.DEBUG, "copying " + AXISBUILD_XML );
      copyFile( WEBINF_CLASSES_AXISBUILD_XML, AXISBUILD_XML, path );
      }
      // If any one of the three jars is missing, all three are copied again.
      if( !new File( path, LIB_AXIS_JAR ).exists() || !new File( path, LIB_SAAJ_API_JAR ).exists() || !new File( path, LIB_JAXRPC_API_JAR ).exists() )
        {
        if( Log.isLogging( Log.DEBUG ) )
          Log.log( Log.DEBUG, COPYING_AXIS_JARS );
        copyFile( WEBINF_LIB_AXIS_JAR, LIB_AXIS_JAR, path );
        copyFile( WEBINF_LIB_SAAJ_API_JAR, LIB_SAAJ_API_JAR, path );
        copyFile( WEBINF_LIB_JAXRPC_API_JAR, LIB_JAXRPC_API_JAR, path );
        }
    }

  /**
   * Returns the first class in the package directory whose file name ends with the suffix. It
   * returns null when the directory does not exist or no file matches. File.list gives no
   * guaranteed order, so when several files match, whichever is listed first wins. Example:
   * package http___host_8080_svc with FooSoapBindingStub.class gives
   * "http___host_8080_svc.FooSoapBindingStub.class", and cutting at the last '.' leaves the class
   * name.
   */
  protected Class loadClass( String classType, boolean isTempDir, String antDir, String packageFolder, ClassLoader classLoader ) throws ClassNotFoundException
    {
    File classDir = new File( antDir + ( isTempDir ? "/classes/" : SLASH ) + packageFolder + SLASH );

    String[] fileList = classDir.list();
    String fileName = null;
    classType += DOT_CLASS;

    if( fileList == null )
      return null;

    for( int i = 0; i < fileList.length; i++ )
      {
      if( fileList[ i ].endsWith( classType ) )
        {
        fileName = packageFolder + PERIOD + fileList[ i ];
        break;
        }
      }

    if( fileName == null )
      return null;

    fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
    return ClassLoaders.loadClass( fileName, classLoader );
    }

  /**
   * Parses the WSDL again with WSDL4J and returns the location of the first SOAPAddress it meets,
   * taking services and ports in map iteration order. A parse failure is logged and gives null, as
   * does a WSDL with no SOAP address.
   */
  private String getEndPoint( String wsdlURL, Class locatorClass ) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
    Definition wsdl;
    try
      {
      WSDLReader wsdlReader = WSDLFactory.newInstance().newWSDLReader();
      wsdl = wsdlReader.readWSDL( wsdlURL );
      }
    catch( WSDLException exception )
      {
      if( Log.isLogging( Log.ERROR ) )
        Log.log( Log.ERROR, "Error loading or parsing WSDL document - " + wsdlURL );
      if( Log.isLogging( Log.EXCEPTION ) )
        Log.log( Log.EXCEPTION, exception );
      return null;
      }

    Map servicesMap = wsdl.getServices();
    Iterator servicesIterator = servicesMap.values().iterator();
    while( servicesIterator.hasNext() )
      {
      Service service = (Service)servicesIterator.next();
      Map portsMap = service.getPorts();
      Iterator portsIterator = portsMap.values().iterator();
      while( portsIterator.hasNext() )
        {
        Port port = (Port)portsIterator.next();
        List extElements = port.getExtensibilityElements();
        Iterator extElementsIterator = extElements.iterator();
        while( extElementsIterator.hasNext() )
          {
          Object extElement = extElementsIterator.next();
          if( extElement instanceof SOAPAddress )
            {
            SOAPAddress soapAddress = (SOAPAddress)extElement;
            return soapAddress.getLocationURI();
            }
          }
        }
      }
    return null;
    }

  /**
   * Axis stubs expose a constructor taking (URL, javax.xml.rpc.Service). The Service argument is
   * passed as null, and a new stub is built on each call.
   */
  @Override
  protected Object invokeMethod( WebServiceInfo serviceInfo, String function, Object[] arguments ) throws Exception
    {
    Class bindingClass = serviceInfo.getBindingClass();
    String endpoint = serviceInfo.getEndpoint();

    Class[] argTypes = { URL.class, javax.xml.rpc.Service.class };
    Constructor stubConstructor = bindingClass.getConstructor( argTypes );

    Object[] args = { new URL( endpoint ), null };
    Object stubObj = stubConstructor.newInstance( args );

    return Invocation.invoke( stubObj, function, arguments );
    }
 }
