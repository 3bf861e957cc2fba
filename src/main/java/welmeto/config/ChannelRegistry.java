package welmeto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.core.Channel;

/**
 * The channels of the Flex configuration (channel-definition elements of services-config.xml and
 * welmeto-services-config.xml). BaseFlexConfig reads them in before each Flex configuration file,
 * so they are known when the destinations that name them are configured.
 */
public class ChannelRegistry
{
  private static final ChannelRegistry instance = new ChannelRegistry();
  /**
   * Files are read in this order, so a channel id in welmeto-services-config.xml replaces the same
   * id from services-config.xml.
   */
  private static final String[] FILES = { "services-config.xml", "welmeto-services-config.xml" };

  /**
   * The map is replaced whole and never changed in place. Through volatile, readers see either the
   * old or the new map, never a half-filled one.
   */
  private volatile Map<String, Channel> channels = new LinkedHashMap<String, Channel>();

  public static ChannelRegistry getInstance()
  {
    return instance;
  }

  public Channel getChannel( String id )
  {
    return channels.get( id );
  }

  public ArrayList<Channel> getChannels()
  {
    // A copy, so callers cannot change the registry.
    return new ArrayList<Channel>( channels.values() );
  }

  /**
   * Reads the channels of the files in the Flex configuration folder; when they can't be read, the
   * channels known so far stay.
   */
  public void configure( String flexConfigPath )
  {
    // Built aside and swapped in only after every file is read, so any failure keeps the previous
    // channels.
    Map<String, Channel> definitions = new LinkedHashMap<String, Channel>();
    XPath xpath = XPathFactory.newInstance().newXPath();

    try
    {
      for( String fileName : FILES )
      {
        File file = new File( flexConfigPath, fileName );

        // Missing files are skipped. With neither file present, the registry becomes empty.
        if( !file.exists() )
          continue;

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file );
        NodeList nodes = (NodeList) xpath.evaluate( "/services-config/channels/channel-definition", document, XPathConstants.NODESET );

        for( int i = 0; i < nodes.getLength(); i++ )
        {
          Element node = (Element) nodes.item( i );
          // A missing element evaluates to "", which gives 0. Text " 500 " gives 500. Non-numeric
          // text throws and abandons the whole read.
          String waitInterval = xpath.evaluate( "properties/wait-interval-millis", node ).trim();
          // A missing id or class attribute reads as "", and a missing url as "".
          Channel channel = new Channel( node.getAttribute( "id" ), node.getAttribute( "class" ), xpath.evaluate( "endpoint/@url", node ),
                                         waitInterval.length() == 0 ? 0 : Long.parseLong( waitInterval ) );
          definitions.put( channel.getId(), channel );
        }
      }

      channels = definitions;
    }
    catch( Exception exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to read the channels in " + flexConfigPath, exception );
    }
  }
}
