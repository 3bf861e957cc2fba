package welmeto.config;

import java.io.IOException;

import org.w3c.dom.Document;

import welmeto.util.watcher.HotDeployWatcher;

/**
 * Where the server's configuration is kept on the host it runs on (see StartUpMode).
 */
public interface IConfigMode
{
  /**
   * Runs once the configuration is built.
   */
  void configure();

  HotDeployWatcher getWatcher();

  /**
   * The raw bytes of the configuration document, for parsing.
   */
  byte[] loadConfigXML() throws IOException;

  /**
   * Writes the given document as the configuration.
   */
  void saveConfigXML( Document configDoc ) throws IOException;
}
