/*
 * Configures the Flex proxy service from proxy-config.xml. preConfig reads the global properties
 * block into static fields of ProxyDestination, such as connection limits, the lax SSL flag and
 * external proxy settings, so those values are shared by all proxy destinations. doConfigure then
 * creates and registers adapters from adapter-definition elements. It builds one ProxyDestination
 * for each destination element, sets its name and properties, and registers it only when its
 * service handler initializes. clear is not supported and always throws.
 */
package welmeto.config;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.IAdapter;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.ProxyDestination;

/**
 * This class is responsible for processing Flex data services configuration file (proxy-config.xml).
 */
public class FlexProxyServiceConfig extends BaseFlexConfig implements ILoggingConstants
{
  private static final String PROXYSERVICE_FILE = "proxy-config.xml";

  public String getConfigFileName()
  {
    return PROXYSERVICE_FILE;
  }

  public String getDefaultServiceHandlerName()
  {
    // No default handler class name is supplied for proxy destinations.
    return null;
  }

  public void postConfig()
  {

  }

  /**
   * Parses out the general Proxy service parameters which are stored in the <properties></properties> XML block.
   */
  public void preConfig()
  {
    // When no document is returned for the file, no global settings are changed.
    Document doc = getConfigDoc(basePath, getConfigFileName());

    if (doc == null)
    return;

    Element root = doc.getDocumentElement();

    XPath xpath = XPathFactory.newInstance().newXPath();

    try
    {
      NodeList properties = (NodeList) xpath.evaluate( "./properties", root, XPathConstants.NODESET );

	  if( properties != null && properties.getLength() > 0 )
	  {
        // Only the first properties element is read.
        Element propertiesNode = (Element) properties.item( 0 );

        // Configure connection manager properties
        Element connectionManagerNode = (Element) xpath.evaluate( "./connection-manager", propertiesNode, XPathConstants.NODE );
        // connection-manager, max-total-connections, default-max-connections-per-host and
        // allow-lax-ssl must all be present. A missing one gives a NullPointerException, and a
        // non-numeric count gives a NumberFormatException; neither is caught by the XPath handler
        // below.
        ProxyDestination.maxTotalConnections = Integer.parseInt( ( (Element) xpath.evaluate( "./max-total-connections", connectionManagerNode, XPathConstants.NODE ) ).getTextContent().trim() );
        ProxyDestination.defaultMaxConnectionsPerHost = Integer.parseInt( ( (Element) xpath.evaluate( "./default-max-connections-per-host", connectionManagerNode, XPathConstants.NODE ) ).getTextContent().trim() );
        // parseBoolean yields true only for "true" in any letter case; any other text turns lax
        // SSL off.
        ProxyDestination.allowLaxSSL = Boolean.parseBoolean( ( (Element) xpath.evaluate( "./allow-lax-ssl", propertiesNode, XPathConstants.NODE ) ).getTextContent().trim() );

        Element externalProxy = (Element) xpath.evaluate( "./external-proxy", propertiesNode, XPathConstants.NODE );

        // The external proxy block and each of its children are optional; an absent child leaves
        // its static field unchanged from any earlier value.
        if( externalProxy != null )
        {
          Element serverNode = (Element) xpath.evaluate( "./server", externalProxy, XPathConstants.NODE );
          if( serverNode != null )
            ProxyDestination.server = serverNode.getTextContent().trim();

          Element portNode = (Element) xpath.evaluate( "./port", externalProxy, XPathConstants.NODE );
          if( portNode != null )
            ProxyDestination.port = Integer.parseInt( portNode.getTextContent().trim() );

          Element ntDomainNode = (Element) xpath.evaluate( "./nt-domain", externalProxy, XPathConstants.NODE );
          if( ntDomainNode != null )
            ProxyDestination.ntDomain = ntDomainNode.getTextContent().trim();

          Element userNameNode = (Element) xpath.evaluate( "./username", externalProxy, XPathConstants.NODE );
          if( userNameNode != null )
            ProxyDestination.userName = userNameNode.getTextContent().trim();

          Element passwordNode = (Element) xpath.evaluate( "./password", externalProxy, XPathConstants.NODE );
          if( passwordNode != null )
            ProxyDestination.password = passwordNode.getTextContent().trim();
        }
      }
    }
    catch ( XPathExpressionException e )
    {
      if (Log.isLogging(ERROR))
      Log.log( ERROR, "XPath hangs on while processing XML document." );
    }
  }


  /**
   * Factory method which creates the destination for a proxy destination definition
   */
  public IDestination processDestination( ORBConfig orbConfig, String destinationName, Element destDefinition )
  {
    // Always returns a new ProxyDestination; the arguments are not used.
    return new ProxyDestination();
  }

  /**
 * In the FlexProxyConfig we need to do handle specific <properties></properties> block definitions
 */
  protected void doConfigure( Element root )
  {

    DataServices dataServices = ORBConfig.getORBConfig().getDataServices();

    XPath xpath = XPathFactory.newInstance().newXPath();

    try
    {
      NodeList adapters = ( NodeList ) xpath.evaluate( "./adapters", root, XPathConstants.NODESET );

      if( adapters != null && adapters.getLength() > 0 )
      {
        // Only the first adapters element is scanned for adapter definitions.
        Element adaptersNode = (Element) adapters.item( 0 );

        NodeList adaptersDefNodes = (NodeList) xpath.evaluate( "./adapter-definition", adaptersNode, XPathConstants.NODESET );

        for(int i = 0; i < adaptersDefNodes.getLength(); i ++)
        {
          Element adapterDefinition = (Element) adaptersDefNodes.item(i);

          String id   = adapterDefinition.getAttribute( "id" );
          String type = adapterDefinition.getAttribute( "class" );

          if (type == null)
            type = adapterDefinition.getAttribute( "type" );

          // A definition with a blank class name is skipped without logging.
          if ( type == null || type.trim().length() == 0 )
            continue;

          String defaultAdapterStr = adapterDefinition.getAttribute( "default" );

          // The adapter becomes the default only when the attribute reads "true" in any letter
          // case.
          boolean defaultAdapter = ( defaultAdapterStr != null && defaultAdapterStr.toLowerCase().equals( "true" ) );

          try
          {
            // The adapter is created by class name; any failure is logged and only that adapter is
            // skipped, and the remaining definitions are still processed.
            IAdapter adapter = (IAdapter) ObjectFactories.createServiceObject( type );
            dataServices._addAdapter( id, adapter, defaultAdapter );
          }
          catch(Exception e)
          {
            if (Log.isLogging(ERROR))
              Log.log( ERROR, "unable to load service adapter " + type );
          }
        }
      }

      NodeList destinationNodes = ( NodeList ) xpath.evaluate( "./destination", root, XPathConstants.NODESET );

      for( int i = 0; i < destinationNodes.getLength(); i++ )
      {
        Element destElement = ( Element ) destinationNodes.item( i );

        String destinationId = destElement.getAttribute( "id" );

        IDestination destination = processDestination( ORBConfig.getORBConfig(), destinationId, destElement );
        destination.setName( destinationId ); // name and id should be the same

        NodeList propertiesNl = ( NodeList ) xpath.evaluate( "./properties", destElement, XPathConstants.NODESET );
        // The first properties element, if any, supplies the destination's properties.
        Element props = ( Element ) propertiesNl.item( 0 );

        // parse and set configuration properties for this destination handler
        destination.setProperties( parseProperties( props ) );

        // Only destinations whose service handler initializes are added to the destination
        // manager; the rest are dropped.
        if ( initDestinationServiceHandler( destination ) )
        {
          dataServices.getDestinationManager().addDestination( destinationId, destination );
        }
      }
    }
    catch ( XPathExpressionException e )
    {
      // An XPath failure stops all further adapter and destination processing; items already
      // registered remain.
      if (Log.isLogging(ERROR))
      Log.log( ERROR, "XPath hangs on while processing XML document." );
    }
  }

  /**
   * Not supported.
   */
  public void clear()
  {
    // Always throws, so callers cannot use clear to undo this configuration.
    throw new RuntimeException( "Method clear is not implemented" );
  }
}
