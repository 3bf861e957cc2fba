/*
 * Applies the logging section to Log. Each log element starts or stops its category. Each
 * loggingPolicy element is instantiated reflectively through a constructor taking a HashMap of its
 * parameters, then installed as the default logger. getInstance hands out one lazily created
 * instance. setCurrentPolicy switches the running log and then rewrites and saves the document
 * through ORBConfig, while enableCategory edits and saves the document.
 */
package welmeto.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.util.ClassLoaders;
import welmeto.util.log.Log;
import welmeto.util.log.WriterLogger;
import welmeto.util.log.policies.ILoggingPolicy;
import welmeto.util.log.policies.TerminalPolicy;

/**
 * The logging section: &lt;log enable="yes|no"&gt;CATEGORY&lt;/log&gt; switches a category on or
 * off, and &lt;loggingPolicy className="..."&gt;&lt;parameter name="..."&gt;value&lt;/parameter&gt;
 * &lt;/loggingPolicy&gt; names the policy (one of welmeto.util.log.policies) the log is written
 * with; the terminal by default.
 */
public class LoggingConfig extends ConfigHandler
{
  private static LoggingConfig instance;

  /**
   * Starts as a terminal policy built with null parameters, until configure or setCurrentPolicy
   * replaces it.
   */
  private ILoggingPolicy currentPolicy = new TerminalPolicy( null );

  public static synchronized LoggingConfig getInstance()
  {
    if( instance == null )
      instance = new LoggingConfig();

    return instance;
  }

  public String getSectionWrapperName()
  {
    return "logging";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if( node.getNodeName().equals( "log" ) )
      {
        // Any enable value other than yes stops the category, including a missing attribute, which
        // DOM reads as an empty string.
        if( "yes".equals( ( (Element) node ).getAttribute( "enable" ) ) )
          Log.startLogging( node.getTextContent().trim() );
        else
          Log.stopLogging( node.getTextContent().trim() );
      }
      else if( node.getNodeName().equals( "loggingPolicy" ) )
      {
        HashMap<String, String> parameters = new HashMap<String, String>();

        for( Node parameter = node.getFirstChild(); parameter != null; parameter = parameter.getNextSibling() )
          if( parameter.getNodeName().equals( "parameter" ) )
            parameters.put( ( (Element) parameter ).getAttribute( "name" ), parameter.getTextContent().trim() );

        try
        {
          // The policy class needs a public constructor taking a HashMap. When several
          // loggingPolicy elements exist, each one is applied in turn, so the last one that loads
          // is the one in effect.
          usePolicy( (ILoggingPolicy) ClassLoaders.loadClass( ( (Element) node ).getAttribute( "className" ) ).getConstructor( HashMap.class ).newInstance( parameters ) );
        }
        catch( Exception exception )
        {
          if( Log.isLogging( ERROR ) )
            Log.log( ERROR, "Unable to create the logging policy " + ( (Element) node ).getAttribute( "className" ), exception );
        }
      }
    }
  }

  /**
   * Switches a category on or off in the configuration and saves it.
   */
  public void enableCategory( String category, boolean enable )
  {
    Element log = null;

    // The loop does not stop at a match, so when a category appears more than once, the last log
    // element for it is the one updated.
    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "log" ) && node.getTextContent().trim().equals( category ) )
        log = (Element) node;

    // A category not yet in the section gets a new log element, so the saved file records the
    // setting.
    if( log == null )
      log = addChild( "log", category );

    log.setAttribute( "enable", enable ? "yes" : "no" );

    // A failed save is logged rather than thrown. The attribute change stays in the in-memory
    // document.
    try
    {
      ORBConfig.getORBConfig().saveConfig();
    }
    catch( IOException exception )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, "Unable to save the logging category " + category, exception );
    }
  }

  /**
   * The current policy: its name under "Name", its parameters under "Parameters".
   */
  public Hashtable getLoggingPolicies()
  {
    Hashtable<String, Object> policy = new Hashtable<String, Object>();
    policy.put( "Name", currentPolicy.getPolicyName() );
    policy.put( "Parameters", currentPolicy.getParameters() );
    return policy;
  }

  /**
   * Writes the log with the policy from now on, and saves it as the configured policy.
   */
  public void setCurrentPolicy( ILoggingPolicy policy ) throws IOException
  {
    // The policy is applied before the document is edited, so if the save throws, logging has
    // already switched to the new policy.
    usePolicy( policy );

    // Removing every existing loggingPolicy element first leaves exactly one in the section, the
    // one configure applies on the next load.
    removeChildren( "loggingPolicy" );
    Element policyElement = addChild( "loggingPolicy", null );
    policyElement.setAttribute( "className", policy.getClass().getName() );

    for( String name : policy.getParameters().keySet() )
    {
      // Parameters are written as parameter children with a name attribute, the shape configure
      // reads back into the constructor's HashMap.
      Element parameter = (Element) policyElement.appendChild( getXMLNode().getOwnerDocument().createElement( "parameter" ) );
      parameter.setAttribute( "name", name );
      parameter.setTextContent( policy.getParameters().get( name ) );
    }

    ORBConfig.getORBConfig().saveConfig();
  }

  private void usePolicy( ILoggingPolicy policy )
  {
    currentPolicy = policy;
    // The policy takes effect through a WriterLogger registered under Log.DEFAULT_LOGGER.
    Log.addLogger( Log.DEFAULT_LOGGER, new WriterLogger( policy ) );
  }
}
