/*
 * Local-file mode for configuration. It loads the configuration bytes from the URL given by Paths
 * and writes a DOM back as indented XML into the configuration directory. It also supplies a
 * FileWatcher on the configuration path for hot deploy.
 */
package welmeto.config;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import welmeto.util.ClassLoaders;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.watcher.FileWatcher;
import welmeto.util.watcher.HotDeployWatcher;

public class LocalConfig implements IConfigMode
  {
  public HotDeployWatcher getWatcher()
    {
    // A new watcher is built on every call; nothing is cached.
    return new FileWatcher( Paths.getWelmeToConfigPath() );
    }

  public void saveConfigXML(Document configDoc) throws IOException
    {
    try
      {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
      // This output property is read by the JDK's built-in Xalan-based transformer and sets each
      // nesting level to two spaces.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

      // Plain string concatenation, so the directory value must already end with a separator for
      // the file to land inside it.
      String configPath = Paths.getWelmeToConfigDirectory() + "welmeto-config.xml";

      // try-with-resources closes the stream even when transform fails. An IOException from
      // opening or closing the file passes to the caller.
      try( FileOutputStream out = new FileOutputStream( configPath ) )
        {
        StreamResult result = new StreamResult( out );
        DOMSource source = new DOMSource( configDoc );
        transformer.transform( source, result );
        }
      }
    catch( TransformerConfigurationException e )
      {
      // Transformer failures are only logged, so the caller sees the same normal return as after a
      // successful save.
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Cannot configure transformer for XML document saving", e );
      }
    catch( TransformerException e )
      {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Cannot transform XML document for saving to file", e );
      }
    }

  public byte[] loadConfigXML() throws FileNotFoundException
    {
    URL welmetoConfigPath = Paths.getWelmeToConfigPath();

    try
      {
      return ClassLoaders.loadResourceBytes( welmetoConfigPath );
      }
    catch( Throwable e )
      {
      // Any failure, including runtime errors, becomes a FileNotFoundException that carries only
      // this message; the original exception is not attached.
      String message = "Unable to load welmeto-config.xml from " + welmetoConfigPath;

      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, message );

      throw new FileNotFoundException( message );
      }
    }

  public void configure()
    {
    // Logged at INFO without the isLogging check used elsewhere.
    Log.log( ILoggingConstants.INFO, "Loading local(non-cloud) configuration." );
    }
  }
