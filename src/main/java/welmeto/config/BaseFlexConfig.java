package welmeto.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.core.BaseDestination;
import welmeto.v3types.core.IDestination;

/**
 * A Flex configuration file of WEB-INF/flex (remoting, messaging, proxy): read on configure, read
 * again when the file changes, and saved from the document the console edits. The channels of the
 * folder are read first (ChannelRegistry), so the destinations can name them.
 */
public abstract class BaseFlexConfig implements ILoggingConstants
{
  protected String basePath;
  private Document document;
  private long lastModified;

  public abstract String getConfigFileName();

  /**
   * The handler of a destination that names none, or null for none.
   */
  public abstract String getDefaultServiceHandlerName();

  public abstract void preConfig();

  public abstract void postConfig();

  /**
   * Forgets what the last configure registered.
   */
  public abstract void clear();

  protected abstract void doConfigure( Element root );

  public void configure( String basePath ) throws ConfigException
  {
    this.basePath = basePath;
    // Channels are read before the file so that destinations naming a channel can find it.
    ChannelRegistry.getInstance().configure( basePath );
    preConfig();

    File file = getConfigFile();
    // The time is taken before parsing. A change written during the parse then shows a different
    // time at the next check, and the file is read again.
    lastModified = file.lastModified();
    document = parse( file );

    // A missing file leaves an empty "service" document for the console to edit and save. Its
    // recorded time is 0, so a file created later triggers a reload.
    if( document != null )
      doConfigure( document.getDocumentElement() );
    else
      document = newDocument();

    postConfig();
  }

  /**
   * Configures the file again when it changed since it was read.
   */
  public synchronized void checkHotDeploy() throws ConfigException
  {
    // Any difference counts, not only a newer time. A null basePath means configure never ran.
    if( basePath != null && getConfigFile().lastModified() != lastModified )
    {
      // Cleared first so that entries removed from the file do not linger after the reload.
      clear();
      configure( basePath );
    }
  }

  private File getConfigFile()
  {
    return new File( basePath, getConfigFileName() );
  }

  private static Document parse( File file ) throws ConfigException
  {
    // A missing file is not an error; callers get null.
    if( !file.exists() )
      return null;

    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file );
    }
    catch( Exception exception )
    {
      throw new ConfigException( "Unable to read " + file, exception );
    }
  }

  private static Document newDocument() throws ConfigException
  {
    try
    {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      document.appendChild( document.createElement( "service" ) );
      return document;
    }
    catch( Exception exception )
    {
      throw new ConfigException( "Unable to create a configuration document", exception );
    }
  }

  /**
   * The document of a file in the given folder, or null when there is none or it can't be read.
   */
  public Document getConfigDoc( String path, String fileName )
  {
    try
    {
      return parse( new File( path, fileName ) );
    }
    catch( ConfigException exception )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, exception.getMessage(), exception );

      return null;
    }
  }

  /**
   * The configuration as read (an empty service element when there was no file).
   */
  public Document getDocument()
  {
    return document;
  }

  /**
   * Writes the document to the file; the saved file is not read again.
   */
  public void saveConfig() throws IOException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
      transformer.transform( new DOMSource( document ), new StreamResult( getConfigFile() ) );
      // The saved file's time is recorded so checkHotDeploy does not reload this write.
      lastModified = getConfigFile().lastModified();
    }
    catch( Exception exception )
    {
      throw new IOException( "Unable to save " + getConfigFile(), exception );
    }
  }

  /**
   * Creates the destination's service handler; see BaseDestination.initServiceHandler.
   */
  public boolean initDestinationServiceHandler( IDestination destination )
  {
    return BaseDestination.initServiceHandler( destination, getDefaultServiceHandlerName() );
  }

  /**
   * The properties element as a table: an element with child elements becomes a table, any other
   * its trimmed text; repeated names give a list of their values.
   */
  @SuppressWarnings( "unchecked" )
  public Hashtable parseProperties( Element properties )
  {
    Hashtable table = new Hashtable();

    // A null element gives an empty table.
    if( properties == null )
      return table;

    for( Node node = properties.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if( node.getNodeType() != Node.ELEMENT_NODE )
        continue;

      boolean nested = false;

      // One element child is enough to make a nested table; any text between the children is
      // dropped.
      for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        nested |= child.getNodeType() == Node.ELEMENT_NODE;

      Object value = nested ? parseProperties( (Element) node ) : node.getTextContent().trim();
      // Values are only Strings or tables, so an ArrayList here must be a list built below. For
      // example, <a>1</a><a>2</a><a>3</a> gives a = [1, 2, 3].
      Object current = table.get( node.getNodeName() );

      if( current == null )
        table.put( node.getNodeName(), value );
      else if( current instanceof ArrayList )
        ( (ArrayList) current ).add( value );
      else
      {
        ArrayList list = new ArrayList();
        list.add( current );
        list.add( value );
        table.put( node.getNodeName(), list );
      }
    }

    return table;
  }
}
