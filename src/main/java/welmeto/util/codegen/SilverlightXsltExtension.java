package welmeto.util.codegen;

import welmeto.management.servicebrowser.Service;
import welmeto.util.Paths;
import welmeto.util.UUID;

/**
 * The static methods read the last instance made by the two-argument constructor on the current
 * thread, so they reflect the createExtension call of the generation running on it.
 */
public class SilverlightXsltExtension implements IWelmeToXsltExtensionFactory, IWelmeToXsltExtension
   {
  private Service service;
  private boolean fullCode;
  private static final ThreadLocal<SilverlightXsltExtension> singleton = new ThreadLocal<SilverlightXsltExtension>();
  
  public SilverlightXsltExtension() {}
  
  public SilverlightXsltExtension( Service service, boolean fullCode )
  {
    singleton.set( this );
    this.service = service;
    this.fullCode = fullCode;
  }
  
  /**
   * Returns the part after the last dot, so "a.b.Svc" gives "Svc". A name with no dot, or one
   * ending in a dot, is returned whole.
   */
  public static String getServiceName()
  {
    int lastDotIndex = singleton.get().service.serviceName.lastIndexOf( "." );
    if ( lastDotIndex > -1 && lastDotIndex != singleton.get().service.serviceName.length() - 1 )
      return singleton.get().service.serviceName.substring( lastDotIndex + 1 );

    return singleton.get().service.serviceName;
  }

  /**
   * A new key on every call.
   */
  public static String getGuid()
  {
    return new UUID().getKey();
      }
  
  public static String getWelmeToPath()
   {
    return Paths.getWelmeToPath();
      }

  @Override
  public IWelmeToXsltExtension createExtension( Service service, boolean fullCode )
  {
    return new SilverlightXsltExtension( service, fullCode );
    }
}
