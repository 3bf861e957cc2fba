package welmeto.util;

import java.util.Map;

import welmeto.handler.webservices.WebServiceInfo;

/**
 * Lookups over the web services a handler has already bound to.
 */
public class WebServicesUtils
{
  /**
   * The service cached under the given address, or under it followed by a query (such as ?wsdl);
   * null when there is none.
   */
  public static WebServiceInfo lookupByPrefix( String prefix, Map<String, WebServiceInfo> services )
  {
    for( Map.Entry<String, WebServiceInfo> entry : services.entrySet() )
      if( entry.getKey().startsWith( prefix ) && ( entry.getKey().length() == prefix.length() || entry.getKey().charAt( prefix.length() ) == '?' ) )
        return entry.getValue();

    return null;
  }
}
