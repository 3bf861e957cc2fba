package welmeto.rds.internal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;

import welmeto.management.servicebrowser.ServiceScannerFilter;
import welmeto.util.ClassLoaders;
import welmeto.util.Paths;

/**
 * Lists the service classes deployed in WEB-INF/classes and the jars of WEB-INF/lib that the
 * console does not exclude: public concrete top-level classes with a public no-arg constructor and
 * a public method of their own, by full name.
 */
public class RDSServiceScanner
{
  public static List<ServiceNamePosition> getServices() throws IOException
  {
    TreeSet<String> classNames = new TreeSet<String>();
    File classes = new File( Paths.getClassPath() );
    addClassFiles( classes, classes.getPath().length() + 1, classNames );

    File[] jars = new File( Paths.getJarPath() ).listFiles();

    for( int i = 0; jars != null && i < jars.length; i++ )
      if( jars[ i ].getName().endsWith( ".jar" ) && ServiceScannerFilter.isUseJar( jars[ i ].getName() ) )
      {
        JarFile jar = new JarFile( jars[ i ] );

        try
        {
          for( Enumeration<? extends java.util.zip.ZipEntry> entries = jar.entries(); entries.hasMoreElements(); )
            addClassName( entries.nextElement().getName(), classNames );
        }
        finally
        {
          jar.close();
        }
      }

    ServiceScannerFilter filter = new ServiceScannerFilter();
    List<ServiceNamePosition> services = new ArrayList<ServiceNamePosition>();

    for( String className : classNames )
    {
      int dot = className.lastIndexOf( '.' );

      if( filter.isUsePackage( dot < 0 ? "" : className.substring( 0, dot ) ) && isService( className ) )
        services.add( new ServiceNamePosition( className, className.substring( dot + 1 ) ) );
    }

    return services;
  }

  private static void addClassFiles( File folder, int rootLength, TreeSet<String> classNames )
  {
    File[] files = folder.listFiles();

    for( int i = 0; files != null && i < files.length; i++ )
      if( files[ i ].isDirectory() )
        addClassFiles( files[ i ], rootLength, classNames );
      else
        addClassName( files[ i ].getPath().substring( rootLength ).replace( File.separatorChar, '/' ), classNames );
  }

  private static void addClassName( String path, TreeSet<String> classNames )
  {
    if( path.endsWith( ".class" ) && path.indexOf( '$' ) < 0 )
      classNames.add( path.substring( 0, path.length() - 6 ).replace( '/', '.' ) );
  }

  private static boolean isService( String className )
  {
    try
    {
      Class type = Class.forName( className, false, ClassLoaders.getContextClassLoader() );
      int modifiers = type.getModifiers();

      if( !Modifier.isPublic( modifiers ) || Modifier.isAbstract( modifiers ) || type.isInterface() || type.isEnum() )
        return false;

      type.getConstructor();

      for( Method method : type.getMethods() )
        if( method.getDeclaringClass() != Object.class )
          return true;
    }
    catch( Throwable exception )
    {
      // not a loadable class with a public no-arg constructor
    }

    return false;
  }
}
