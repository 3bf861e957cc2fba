/*
 * Pairs a type name with a Silverlight type name in public fields, with no accessors.
 */
package welmeto.management.configuration.codegeneration;

public class SilverLightMapping
{
  public String NetType;
  public String SLType;

  public SilverLightMapping()
  {
  }

  public SilverLightMapping( String netType, String slType )
  {
    NetType = netType;
    SLType = slType;
  }
}
