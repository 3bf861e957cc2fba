package welmeto.util.classreader;

import java.lang.reflect.Method;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

/**
 * The declared names of a method's parameters, read from the class file (debug information or
 * the -parameters attribute); null when the class file doesn't hold them.
 */
public class ParamNameExtractor
{
  private static final ParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();

  public static String[] getParameterNames( Method method )
  {
    return discoverer.getParameterNames( method );
  }
}
