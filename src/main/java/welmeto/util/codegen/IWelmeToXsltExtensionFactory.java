package welmeto.util.codegen;

import welmeto.management.servicebrowser.Service;

/**
 * This interface creates an instance of the welmeToXsltExtension.
 */
public interface IWelmeToXsltExtensionFactory
{
  /**
   * Returns the extension for this service and code mode.
   */
  public IWelmeToXsltExtension createExtension( Service service, boolean fullCode );
}
