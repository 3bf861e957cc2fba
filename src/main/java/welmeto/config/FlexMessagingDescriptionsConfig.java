/*
 * Collects the messaging destination property descriptions from its configuration section into a
 * map from each description's name attribute to its text.
 */
package welmeto.config;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlexMessagingDescriptionsConfig extends ConfigHandler
{
	private HashMap< String, String > descriptions = new HashMap< String, String >();

	public String getSectionWrapperName()
	{
		return "messagingDestinationsPropertiesDescription";
	}

	@Override
	public void configure( Node aConfigObject )
	{
		super.configure( aConfigObject );

		// Only direct children of the section node are scanned; elements not named description are
		// skipped, and a later description with a repeated name replaces the earlier one.
		Node description = getXMLNode().getFirstChild();

		while( description != null )
		{
			if( description.getNodeName().equals( "description" ) && description.getNodeType() == Node.ELEMENT_NODE )
				descriptions.put( ( (Element) description ).getAttribute( "name" ), description.getTextContent() );

			description = description.getNextSibling();
		}
	}

	public HashMap< String, String > getDescriptions()
	{
		return descriptions;
	}
}
