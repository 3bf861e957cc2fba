/*
 * Reads the messaging configuration file and turns each destination element into a registered
 * MessagingDestination. doConfigure takes each destination's first channel reference and its
 * properties, then records a FlexMessagingDestination scope in a map keyed by destination id. The
 * destination is registered with the DataServices destination manager only when
 * initDestinationServiceHandler succeeds. clear undoes this by removing every recorded name from
 * the destination manager and emptying the map.
 */
package welmeto.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welmeto.management.messaging.FlexMessagingDestination;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.DestinationManager;

public class FlexMessagingServiceConfig extends BaseFlexConfig
{
  private static String MESSAGINGCONFIG_FILE = "messaging-config.xml";

  /**
   * Keyed by destinationId; it holds every destination parsed by doConfigure, including any that
   * never passed handler initialization.
   */
  private HashMap< String, FlexMessagingDestination > flexMessagingDestinations = new HashMap<String, FlexMessagingDestination>();

  public String getConfigFileName()
  {
    return MESSAGINGCONFIG_FILE;
  }

  public String getDefaultServiceHandlerName()
  {
    // Class name given as the default service handler for messaging destinations.
    return "welmeto.messaging.v3.MessagingServiceHandler";
  }

  /**
   * @return Flex messaging destinations configuration objects collection
   */
  public Collection< FlexMessagingDestination > getFlexMessagingDestinations()
  {
    return flexMessagingDestinations.values();
  }

  /**
   * Add Flex messaging destination configuration
   */
  public void addFlexMessagingDestination( FlexMessagingDestination scope )
  {
    // A destination with an id that is already present replaces the earlier entry.
    flexMessagingDestinations.put( scope.destinationId, scope );
  }

  /**
   * Delete Flex messaging destination from configuration
   */
  public void deleteFlexMessagingDestination( String destinationName )
  {
    flexMessagingDestinations.remove( destinationName );
  }

  /**
   * Update Flex messaging destination configuration
   */
  public void updateFlexMessagingDestination( String oldDestinationName, FlexMessagingDestination scope )
  {
    // Removing the old key first handles a rename: when the scope's destinationId differs from
    // oldDestinationName, the old entry would otherwise remain.
    flexMessagingDestinations.remove( oldDestinationName );
    flexMessagingDestinations.put( scope.destinationId, scope );
  }

  public void preConfig()
  {
  }

  public void postConfig()
  {

  }

  public void clear()
  {
    DataServices dataServices = ORBConfig.getORBConfig().getDataServices();
    DestinationManager destinationManager = dataServices.getDestinationManager();

    // Each recorded name is passed to removeDestination, including names that were never added
    // because their handler init failed.
    for ( String name : flexMessagingDestinations.keySet() )  // registered destinations will be removed
    destinationManager.removeDestination( name );

    flexMessagingDestinations.clear();  // clean up list of flex scoped destinations
  }

  protected void doConfigure( Element aDocumentElement )
  {
    XPath xpath = XPathFactory.newInstance().newXPath();

    try
    {
      DataServices dataServices = ORBConfig.getORBConfig().getDataServices();

      NodeList destinationNodes = (NodeList) xpath.evaluate( "./destination", aDocumentElement, XPathConstants.NODESET );

      for( int i = 0; i < destinationNodes.getLength(); i++ )
      {
        Element destElement = (Element) destinationNodes.item( i );
        String destinationId = destElement.getAttribute( "id" );

        // Only the first channel inside the first channels element is used; a destination without
        // either one gets no channel name.
        Element channels = (Element) xpath.evaluate( "./channels", destElement, XPathConstants.NODE );
        Element channel = null;

        if( channels != null )
          channel = (Element) xpath.evaluate( "./channel", channels, XPathConstants.NODE );

        String channelName = null;

        if( channel != null )
          channelName = channel.getAttribute( "ref" );

        MessagingDestination destination = new MessagingDestination( destinationId );

        if ( channelName != null )
          destination.setChannelName( channelName );
        else
        {
          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, "Flex Messaging destination [" + destination.getName() + "] does not have ? channel." );
        }

        destination.setName( destinationId ); // name and id should be the same
        Element props = (Element) xpath.evaluate( "./properties", destElement, XPathConstants.NODE );

        // parse and set configuration properties for this destination handler
        destination.setProperties( parseProperties( props ) );
        // The scope is recorded before handler initialization, so it is listed by
        // getFlexMessagingDestinations and removed by clear even when registration below does not
        // happen.
        addFlexMessagingDestination( FlexMessagingDestination.getDestinationScope( destination ) );

        // Destinations whose service handler fails to initialize are skipped, not registered.
        if ( initDestinationServiceHandler( destination ) )
        {
          if ( Log.isLogging( ILoggingConstants.INFO ) )
            Log.log( ILoggingConstants.INFO, "Registering Flex Messaging destination - " + destinationId );

          dataServices.getDestinationManager().addDestination( destinationId, destination );
        }
      }
    }
    catch ( XPathExpressionException e )
    {
      // An XPath failure ends processing of all remaining destinations; those already handled stay
      // registered.
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "XPath hangs on while in FlexMessagingServiceConfig." );
    }
  }
}
