/*
 * Reads the persistent web-services folder path from the configuration into a static field and
 * logs it. The stored value is then available process-wide through getWebServicesFolder.
 */
package welmeto.config;

import org.w3c.dom.Node;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Web Services Processing configuration
 */
public class WebServicesConfig implements IConfigConstants
{
  /**
   * Static, so the last configure call wins for every caller; it stays null if no
   * persistentWebServicesStore element was found.
   */
  private static String webServicesFolder;

  void configure( Node root )
  {
    Node node = root.getFirstChild();

    while( node != null )
    {
      if( node.getNodeName().equals( "persistentWebServicesStore" ) )
      {
        // Only the first matching child is used, with surrounding whitespace trimmed.
        webServicesFolder = node.getTextContent().trim();
        break;
      }

      node = node.getNextSibling();
    }

    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Web services processing folder is " + webServicesFolder );
  }

  public static String getWebServicesFolder()
  {
    return webServicesFolder;
  }
}
