package welmeto.management.servicebrowser;

import java.lang.reflect.Method;

/**
 * Decides what a ServiceScanner shows.
 */
public interface IServiceScannerFilter
{
  /**
   * True keeps the class in what the scanner shows; false leaves it out.
   */
  boolean isUseClass( Class type );

  boolean isUseMethod( Method method );

  /**
   * False leaves the type unexpanded (no fields).
   */
  boolean isUseType( Class type );

  boolean isUseService( Service service );

  boolean isUsePackage( String name );
}
