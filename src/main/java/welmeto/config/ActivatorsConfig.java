/*
 * Reads the serviceActivators section: for each activator element it creates the named class and
 * registers it in the shared Activators map under its mode, replacing any earlier activator for
 * that mode.
 */
package welmeto.config;

import org.w3c.dom.Node;

import welmeto.activation.Activators;
import welmeto.activation.IActivator;
import welmeto.util.ObjectFactories;
import welmeto.util.log.Log;

/**
 * The service activators section:
 * &lt;activator&gt;&lt;activationModeName/&gt;&lt;className/&gt;&lt;/activator&gt; for each
 * activation mode.
 */
public class ActivatorsConfig extends ConfigHandler
{
  public String getSectionWrapperName()
  {
    return "serviceActivators";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node activator = getXMLNode().getFirstChild(); activator != null; activator = activator.getNextSibling() )
    {
      // Text and other non-activator nodes are skipped.
      if( !activator.getNodeName().equals( "activator" ) )
        continue;

      configureActivator( getChildText( activator, "activationModeName" ), getChildText( activator, "className" ) );
    }
  }

  public void configureActivator( String mode, String className )
  {
    try
    {
      // The object must implement IActivator; a failed creation or cast is logged and leaves the
      // mode's earlier activator, if any, in place.
      Activators.getActivators().put( mode, (IActivator) ObjectFactories.createServiceObject( className ) );
    }
    catch( Throwable exception )
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to register the activator " + className + " for the activation mode " + mode, exception );
    }
  }
}
