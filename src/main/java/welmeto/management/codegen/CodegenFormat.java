/*
 * Describes one code generation format taken from configuration: a numeric id, a display name, and
 * the XSLT file name that Codegenerator resolves under the codegen assets folder. It also carries
 * optional extras: an associated file, excluded service browsers and an extension factory for the
 * transform.
 */
package welmeto.management.codegen;

import welmeto.util.codegen.IWelmeToXsltExtensionFactory;

public class CodegenFormat {
  private int id;
  private String name;
  private String xslt;
  private boolean keepFile;
  private String associatedFileName;
  /**
   * Starts as an empty string, so the getter returns null only if a caller sets null.
   */
  private String excludedServiceBrowsers = "";
  /**
   * May be null; Codegenerator then runs the transform with no extension.
   */
  private IWelmeToXsltExtensionFactory extensionFactory;

  public CodegenFormat() {}

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getXslt() {
    return xslt;
  }

  public void setXslt(String path) {
    xslt = path;
  }

  public void setKeepFile(boolean keepFile) {
    this.keepFile = keepFile;
  }

  public boolean isKeepFile() {
    return keepFile;
  }

  public String getAssociatedFileName() {
      return associatedFileName;
  }

  public void setAssociatedFileName(String associatedFile) {
      this.associatedFileName = associatedFile;
  }

  public String getExcludedServiceBrowsers() {
        return excludedServiceBrowsers;
    }

  public void setExcludedServiceBrowsers(String excludedServiceBrowsers) {
      this.excludedServiceBrowsers = excludedServiceBrowsers;
  }
  
  public void setExtensionFactory(IWelmeToXsltExtensionFactory extensionFactory) {
      this.extensionFactory = extensionFactory;
  }
  
  public IWelmeToXsltExtensionFactory getExtensionFactory() {
      return extensionFactory;
  }
}
