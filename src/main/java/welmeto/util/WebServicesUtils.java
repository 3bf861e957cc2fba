package welmeto.util;

import java.util.Map;

import welmeto.handler.webservices.WebServiceInfo;

/**
 * Lookups over the web services a handler has already bound to.
 */
public class WebServicesUtils
{
  /**
   * The service cached under the first WSDL URL that starts with the given address, or null.
   */
  public static WebServiceInfo lookupByPrefix( String prefix, Map<String, WebServiceInfo> services )
  {
    for( Map.Entry<String, WebServiceInfo> entry : services.entrySet() )
      if( entry.getKey().startsWith( prefix ) )
        return entry.getValue();

    return null;
  }
}
