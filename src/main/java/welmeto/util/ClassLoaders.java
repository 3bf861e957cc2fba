/*
 * Class and resource loading helpers that prefer the current thread's context class loader and
 * fall back to the loader of this class. loadClass also resolves primitive type names.
 * loadResourceBytes reads a class-path resource or a URL fully into memory. addToJavaLibraryPath
 * appends a folder to java.library.path once.
 */
package welmeto.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

public class ClassLoaders
{
  private static final Class[] PRIMITIVES = { void.class, boolean.class, char.class, byte.class, short.class, int.class, long.class,
                                              float.class, double.class };

  public static ClassLoader getContextClassLoader()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // A thread with no context loader set returns null here, so it uses the loader that loaded
    // this class.
    return loader != null ? loader : ClassLoaders.class.getClassLoader();
  }

  public static Class loadClass( String className ) throws ClassNotFoundException
  {
    return loadClass( className, getContextClassLoader() );
  }

  /**
   * A primitive type's name ("int", "void") gives its class.
   */
  public static Class loadClass( String className, ClassLoader loader ) throws ClassNotFoundException
  {
    try
    {
      return Class.forName( className, true, loader );
    }
    catch( ClassNotFoundException e )
    {
      // Class.forName doesn't resolve primitive names, so "int" or "void" lands in this catch and
      // is matched against the table.
      for( Class primitive : PRIMITIVES )
        if( primitive.getName().equals( className ) )
          return primitive;

      // Retrying with this class's loader only helps when it differs from the loader just tried;
      // otherwise the first exception is rethrown.
      if( loader == ClassLoaders.class.getClassLoader() )
        throw e;

      return Class.forName( className, true, ClassLoaders.class.getClassLoader() );
    }
  }

  /**
   * Reads a class-path resource; the name may use the platform's file separator.
   */
  public static byte[] loadResourceBytes( String resourceName ) throws IOException
  {
    String name = resourceName.replace( File.separatorChar, '/' );

    // ClassLoader.getResource expects names without a leading slash, so "/conf/a.xml" becomes
    // "conf/a.xml".
    while( name.startsWith( "/" ) )
      name = name.substring( 1 );

    URL url = getContextClassLoader().getResource( name );

    if( url == null )
      throw new FileNotFoundException( resourceName );

    return loadResourceBytes( url );
  }

  public static byte[] loadResourceBytes( URL url ) throws IOException
  {
    InputStream stream = url.openStream();

    try
    {
      return StreamReader.readStream( stream );
    }
    finally
    {
      stream.close();
    }
  }

  /**
   * Adds a folder to java.library.path so that native libraries in it can be loaded.
   */
  public static void addToJavaLibraryPath( String path )
  {
    String current = System.getProperty( "java.library.path" );

    // A folder already on the path returns early, so repeated calls don't keep growing the
    // property.
    if( current != null )
      for( String entry : current.split( File.pathSeparator ) )
        if( entry.equals( path ) )
          return;

    // A missing or empty property becomes just the path, so the value doesn't start with a
    // separator.
    System.setProperty( "java.library.path", current == null || current.length() == 0 ? path : current + File.pathSeparator + path );

    // the class loader caches the search path; clearing it makes the next load read it again
    try
    {
      Field sysPaths = ClassLoader.class.getDeclaredField( "sys_paths" );
      sysPaths.setAccessible( true );
      sysPaths.set( null, null );
    }
    catch( Exception ignore )
    {
    }
  }
}
