/*
 * Holds one pairing of a type name with an ActionScript type name, reachable both as public fields
 * and through bean accessors.
 */
package welmeto.management.configuration.codegeneration;

public class ActionScriptMapping
{
  public String NetType;
  public String ASType;

  public ActionScriptMapping()
  {
  }

  public ActionScriptMapping( String netType, String asType )
  {
    NetType = netType;
    ASType = asType;
  }

  public String getNetType()
  {
    return NetType;
  }

  public void setNetType( String netType )
  {
    NetType = netType;
  }

  public String getAsType()
  {
    return ASType;
  }

  public void setAsType( String asType )
  {
    ASType = asType;
  }
}
