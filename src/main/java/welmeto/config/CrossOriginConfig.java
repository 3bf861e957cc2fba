package welmeto.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * The cross-origin section: an &lt;origin&gt; for each web origin whose pages may call the server
 * from a browser ("*": any origin). Without one the server sends no cross-origin headers.
 */
public class CrossOriginConfig extends ConfigHandler
{
  private static final Set<String> origins = ConcurrentHashMap.newKeySet();

  /**
   * Clearing the shared set means a new configuration starts with no origins allowed.
   */
  public CrossOriginConfig()
  {
    origins.clear();
  }

  public String getSectionWrapperName()
  {
    return "crossOrigin";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "origin" ) )
        origins.add( node.getTextContent().trim() );
  }

  /**
   * Allows the request's origin, and the headers it asks for, when the origin is configured.
   */
  public static void setResponseHeaders( HttpServletRequest request, HttpServletResponse response )
  {
    String origin = request.getHeader( "Origin" );

    // Origins must match exactly, case included. With "*" configured, the header still names the
    // request's own origin rather than "*".
    if( origin == null || !( origins.contains( origin ) || origins.contains( "*" ) ) )
      return;

    response.setHeader( "Access-Control-Allow-Origin", origin );

    // The headers the browser asks for are granted exactly as requested.
    if( request.getHeader( "Access-Control-Request-Headers" ) != null )
      response.setHeader( "Access-Control-Allow-Headers", request.getHeader( "Access-Control-Request-Headers" ) );
  }
}
