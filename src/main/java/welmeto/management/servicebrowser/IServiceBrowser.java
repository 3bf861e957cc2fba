package welmeto.management.servicebrowser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * A source of services for the console's service tree (serviceBrowsers of welmeto-config.xml).
 */
public interface IServiceBrowser
{
  String getName();

  /**
   * Adds the browser's top-level nodes to the list.
   */
  void getServices( ArrayList<ServiceNode> list );

  Service getService( String name ) throws Throwable;

  /**
   * Tells whether getServiceChildren can be asked for this parent in this package.
   */
  boolean cangetServiceChildren( String packageName, String parent );

  Hashtable<String, ServiceNode> getServiceChildren( String packageName, String parent ) throws Exception;

  /**
   * Configures the browser from its properties; false when it can't work here.
   */
  boolean init( Map<?, ?> properties );
}
