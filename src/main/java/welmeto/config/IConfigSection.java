package welmeto.config;

import org.w3c.dom.Node;

/**
 * A section of welmeto-config.xml.
 */
public interface IConfigSection
{
  /**
   * The section's element in the configuration document.
   */
  Node getXMLNode();
}
