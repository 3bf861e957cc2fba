package welmeto.config;

import org.w3c.dom.Node;

/**
 * The deployment section: &lt;enableConsoleUpload&gt;yes|no&lt;/enableConsoleUpload&gt;, whether
 * files may be uploaded to the server from the console.
 */
public class DeploymentHandler extends ConfigHandler
{
  private boolean enableConsoleUpload;

  public String getSectionWrapperName()
  {
    return "deployment";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    // The last enableConsoleUpload element wins. Without one, upload stays off. Only exactly
    // "yes", once trimmed, enables it.
    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "enableConsoleUpload" ) )
        enableConsoleUpload = node.getTextContent().trim().equals( "yes" );
  }

  public boolean isEnableConsoleUpload()
  {
    return enableConsoleUpload;
  }
}
