package welmeto.config;

import org.w3c.dom.Node;

import welmeto.protocols.ProtocolRegistry;
import welmeto.util.ClassLoaders;
import welmeto.util.log.Log;

/**
 * The protocols section: readers (IProtocolReader classes) for further request content types,
 * added to the protocol registry beside the built-in AMF reader.
 */
public class ProtocolsConfig extends ConfigHandler
{
  public String getSectionWrapperName()
  {
    return "protocols";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "protocol" ) )
      {
        String className = getChildText( node, "className" );

        try
        {
          // Only ClassNotFoundException is handled. Any other failure ends the loop, and later
          // protocols stay unregistered. A missing contentType passes null.
          ProtocolRegistry.addProtocol( getChildText( node, "contentType" ), ClassLoaders.loadClass( className ) );
        }
        catch( ClassNotFoundException e )
        {
          if( Log.isLogging( ERROR ) )
            Log.log( ERROR, "unable to load protocol reader " + className, e );
        }
      }
  }
}
