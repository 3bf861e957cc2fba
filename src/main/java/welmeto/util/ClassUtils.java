package welmeto.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtils
{
  /**
   * The class name of a parameterized type's raw type, or null when the raw type is not a class.
   */
  public static String getTypeName( ParameterizedType type )
  {
    Type rawType = type.getRawType();
    // e.g. List<String> gives "java.util.List".
    return rawType instanceof Class ? ( (Class) rawType ).getName() : null;
  }

  public static boolean isMap( Class type )
  {
    return Map.class.isAssignableFrom( type );
  }

  /**
   * Full names, in order, of the classes of the web application (WEB-INF/classes and the jars of
   * WEB-INF/lib) that extend or implement the type, the type itself left out.
   */
  public static List<String> findClasses( Class type ) throws IOException
  {
    List<String> found = new ArrayList<String>();

    // null filter: classes from every jar are searched.
    for( String name : getClassNames( null ) )
      try
      {
        // false: the class is not initialized, so static initializers don't run during the scan.
        Class candidate = Class.forName( name, false, ClassLoaders.getContextClassLoader() );

        // Subinterfaces and abstract subclasses also pass this test and are kept.
        if( candidate != type && type.isAssignableFrom( candidate ) )
          found.add( name );
      }
      catch( Throwable notLoadable )
      {
        // a class whose dependencies are missing extends nothing usable
      }

    return found;
  }

  /**
   * Full names, in order, of the classes in WEB-INF/classes and in the jars of
   * WEB-INF/lib whose file names the filter accepts (every jar for null).
   */
  public static TreeSet<String> getClassNames( Predicate<String> useJar ) throws IOException
  {
    // A TreeSet sorts the names and drops a class found both in WEB-INF/classes and in a jar.
    TreeSet<String> names = new TreeSet<String>();
    File classes = new File( Paths.getClassPath() );
    // rootLength skips the folder path and its separator, so ".../classes/a/B.class" leaves
    // "a/B.class".
    addClassFiles( classes, classes.getPath().length() + 1, names );
    // listFiles returns null for a missing folder; the loop's null check covers that.
    File[] jars = new File( Paths.getJarPath() ).listFiles();

    for( int i = 0; jars != null && i < jars.length; i++ )
      if( jars[ i ].getName().endsWith( ".jar" ) && ( useJar == null || useJar.test( jars[ i ].getName() ) ) )
      {
        JarFile jar = new JarFile( jars[ i ] );

        try
        {
          for( Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
            addClassName( entries.nextElement().getName(), names );
        }
        finally
        {
          jar.close();
        }
      }

    return names;
  }

  private static void addClassFiles( File folder, int rootLength, TreeSet<String> names )
  {
    File[] files = folder.listFiles();

    for( int i = 0; files != null && i < files.length; i++ )
      if( files[ i ].isDirectory() )
        addClassFiles( files[ i ], rootLength, names );
      else
        addClassName( files[ i ].getPath().substring( rootLength ).replace( File.separatorChar, '/' ), names );
  }

  private static void addClassName( String path, TreeSet<String> names )
  {
    // Drops ".class" (6 characters) and turns slashes into dots: "a/B$C.class" gives "a.B$C".
    if( path.endsWith( ".class" ) )
      names.add( path.substring( 0, path.length() - 6 ).replace( '/', '.' ) );
  }
}
