/*
 * Carries a jar file name and its exclusion flag; ServiceBrowserConfigurator fills one per
 * deployed jar when listing assembly preferences.
 */
package welmeto.management.configuration.servicebrowsers;

public class AssemblyPreferences
{
  private String _assemblyName;
  private boolean _exclude;

  public String getAssemblyName()
  {
    return _assemblyName;
  }

  public void setAssemblyName( String assemblyName )
  {
    _assemblyName = assemblyName;
  }

  public boolean isExclude()
  {
    return _exclude;
  }

  public void setExclude( boolean exclude )
  {
    this._exclude = exclude;
  }
}
