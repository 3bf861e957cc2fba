package welmeto.config;

import org.w3c.dom.Node;

import welmeto.management.monitoring.performance.InvocationPerformanceMonitor;

/**
 * The general settings section: &lt;hotDeploy&gt; (yes|no, reload the configuration when its file
 * changes), &lt;algorithm&gt; (gzip|deflate|none, response compression) applied to responses of
 * at least &lt;threshold&gt; bytes (0: all), &lt;instrumentation&gt; (yes|no: the performance
 * monitor counts the service calls) and
 * &lt;sessionTerminationCount&gt; (invalidate a session after that many responses failed to
 * reach the client; 0: never).
 */
public class GeneralSettingsConfig extends ConfigHandler
{
  private boolean hotDeploy;
  /**
   * The default "none" applies when the section has no algorithm element.
   */
  private String algorithm = "none";
  private int threshold;
  private boolean enableInstrumentation;
  private int sessionTerminationCount;

  public String getSectionWrapperName()
  {
    return "generalSettings";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
    {
      // Every child is read, text nodes included. For each element name the last one wins.
      String value = node.getTextContent().trim();

      if( node.getNodeName().equals( "hotDeploy" ) )
        hotDeploy = value.equals( "yes" );
      else if( node.getNodeName().equals( "algorithm" ) )
        algorithm = value;
      else if( node.getNodeName().equals( "threshold" ) )
        threshold = Integer.parseInt( value );
      else if( node.getNodeName().equals( "instrumentation" ) )
        enableInstrumentation = value.equals( "yes" );
      else if( node.getNodeName().equals( "sessionTerminationCount" ) )
        sessionTerminationCount = Integer.parseInt( value );
    }

    // Runs even without an instrumentation element, so the monitor is then switched off. The field
    // assignment in the loop alone would not reach the monitor.
    setEnableInstrumentation( enableInstrumentation );
  }

  public boolean isHotDeploy()
  {
    return hotDeploy;
  }

  public void setHotDeploy( boolean hotDeploy )
  {
    this.hotDeploy = hotDeploy;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public void setAlgorithm( String algorithm )
  {
    this.algorithm = algorithm;
  }

  public int getThreshold()
  {
    return threshold;
  }

  public void setThreshold( int threshold )
  {
    this.threshold = threshold;
  }

  public boolean isEnableInstrumentation()
  {
    return enableInstrumentation;
  }

  /**
   * This changes the process-wide performance monitor, not just this section.
   */
  public void setEnableInstrumentation( boolean enableInstrumentation )
  {
    this.enableInstrumentation = enableInstrumentation;

    if( enableInstrumentation )
      InvocationPerformanceMonitor.getInstance().enablePerformanceStats();
    else
      InvocationPerformanceMonitor.getInstance().disablePerformanceStats();
  }

  public int getSessionTerminationCount()
  {
    return sessionTerminationCount;
  }
}
