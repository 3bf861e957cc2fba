package welmeto.rds.internal;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import welmeto.management.servicebrowser.ServiceScannerFilter;
import welmeto.util.ClassLoaders;
import welmeto.util.ClassUtils;

/**
 * Lists the service classes deployed in WEB-INF/classes and the jars of WEB-INF/lib that the
 * console does not exclude: public concrete top-level classes with a public no-arg constructor and
 * a public method of their own, by full name.
 */
public class RDSServiceScanner
{
  public static List<ServiceNamePosition> getServices() throws IOException
  {
    // The TreeSet yields the services sorted by full name.
    TreeSet<String> classNames = ClassUtils.getClassNames( ServiceScannerFilter::isUseJar );

    ServiceScannerFilter filter = new ServiceScannerFilter();
    List<ServiceNamePosition> services = new ArrayList<ServiceNamePosition>();

    for( String className : classNames )
    {
      int dot = className.lastIndexOf( '.' );

      // A '$' rules out nested and anonymous classes. Classes in the default package are checked
      // under the package "".
      if( className.indexOf( '$' ) < 0 && filter.isUsePackage( dot < 0 ? "" : className.substring( 0, dot ) ) && isService( className ) )
        services.add( new ServiceNamePosition( className, className.substring( dot + 1 ) ) );
    }

    return services;
  }

  private static boolean isService( String className )
  {
    try
    {
      // Loaded without initialization, so scanning runs no static initializers.
      Class type = Class.forName( className, false, ClassLoaders.getContextClassLoader() );
      int modifiers = type.getModifiers();

      if( !Modifier.isPublic( modifiers ) || Modifier.isAbstract( modifiers ) || type.isInterface() || type.isEnum() )
        return false;

      // Throws when there is no public no-arg constructor, which rejects the class.
      type.getConstructor();

      // Any public method not declared by Object qualifies, including ones inherited from
      // superclasses.
      for( Method method : type.getMethods() )
        if( method.getDeclaringClass() != Object.class )
          return true;
    }
    catch( Throwable exception )
    {
      // not a loadable class with a public no-arg constructor
    }

    // Also reached when loading or linking fails, e.g. for a class whose dependencies are missing.
    return false;
  }
}
