package welmeto.management.utils;

import java.io.File;
import java.io.IOException;

import welmeto.util.FileUtils;

public class JarUtils
{
  /**
   * Copies a file, e.g. a generated jar into WEB-INF/lib.
   */
  public static void copyFile( String source, String destination ) throws IOException
  {
    // A relative path is resolved against the working directory, as java.io.File does.
    FileUtils.copyFile( new File( source ), new File( destination ) );
  }
}
