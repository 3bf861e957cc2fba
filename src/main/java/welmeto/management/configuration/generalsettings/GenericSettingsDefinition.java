/*
 * Value object carrying the four general settings; toString renders all four as name=value pairs.
 */
package welmeto.management.configuration.generalsettings;

public class GenericSettingsDefinition
{
  public boolean HotDeploy;
  
  public String CompressionAlgorithm;
  
  public int Threshold;
  
  public boolean InstrumentationEnabled;

  @Override
  public String toString()
  {
    return "GenericSettingsDefinition [compressionAlgorithm="
        + CompressionAlgorithm + ", hotDeploy=" + HotDeploy
        + ", instrumentationEnabled=" + InstrumentationEnabled
        + ", threshold=" + Threshold + "]";
  }
  
}
