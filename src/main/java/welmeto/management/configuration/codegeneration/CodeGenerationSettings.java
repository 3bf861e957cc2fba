/*
 * Carries code-generation settings: two flags and two lists of type mappings, each reachable as a
 * public field and through bean accessors. CodeGenerationConfigurator fills it from CodegenConfig;
 * both lists stay null until set, and toString prints them through their own toString.
 */
package welmeto.management.configuration.codegeneration;

import java.util.List;

public class CodeGenerationSettings
{
  /**
   * Filled from CodegenConfig's inspect-all-classes flag for Flash Builder.
   */
  public boolean CreateDynamicDestinations = false;

  /**
   * Filled from CodegenConfig's flag for enabling authentication under Flash Builder.
   */
  public boolean EnableWelmeToAuthentication = false;

  /**
   * Each NetType here is a Java canonical class name when filled by CodeGenerationConfigurator.
   */
  public List<ActionScriptMapping> NetToAsTypes;

  public List<SilverLightMapping> NetToSlTypes;

  public boolean isCreateDynamicDestinations()
  {
    return CreateDynamicDestinations;
  }

  public void setCreateDynamicDestinations( boolean createDynamicDestinations )
  {
    CreateDynamicDestinations = createDynamicDestinations;
  }

  public boolean isEnableWelmeToAuthentication()
  {
    return EnableWelmeToAuthentication;
  }

  public void setEnableWelmeToAuthentication( boolean enableWelmeToAuthentication )
  {
    EnableWelmeToAuthentication = enableWelmeToAuthentication;
  }

  public List<ActionScriptMapping> getNetToAsTypes()
  {
    return NetToAsTypes;
  }

  public void setNetToAsTypes( List<ActionScriptMapping> netToAsTypes )
  {
    NetToAsTypes = netToAsTypes;
  }

  public List<SilverLightMapping> getNetToSlTypes()
  {
    return NetToSlTypes;
  }

  public void setNetToSlTypes( List<SilverLightMapping> netToSlTypes )
  {
    NetToSlTypes = netToSlTypes;
  }

  @Override
  public String toString()
  {
    return "CodeGenerationSettings [CreateDynamicDestinations=" + CreateDynamicDestinations + ", EnableWelmeToAuthentication=" + EnableWelmeToAuthentication + ", NetToAsTypes=" + NetToAsTypes + ", NetToSlTypes=" + NetToSlTypes + "]";
  }
}
