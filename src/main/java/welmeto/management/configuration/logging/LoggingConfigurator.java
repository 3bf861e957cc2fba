/*
 * Exposes logging settings for management. It reads categories and policies from the logging
 * configuration, lists the files written by the active loggers, and pages through a chosen log
 * file. Log reading goes through the shared LogReader: getFileParams selects its file, and getLog
 * then reads from that file. Changes to a category or to the policy are written through
 * LoggingConfig, and category changes are also applied to the running Log at once.
 */
package welmeto.management.configuration.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.LoggingConfig;
import welmeto.config.ORBConfig;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.log.LogReader;
import welmeto.util.log.WriterLogger;
import welmeto.util.log.policies.ILoggingPolicy;

/**
 * Both fields are read at construction; the singleton is built anew once the configuration is
 * reloaded.
 */
public class LoggingConfigurator
{
  public LoggingConfig loggingConfig = ORBConfig.getLoggingConfig();
  public Node configNode = loggingConfig.getConfigNode();
  
  private static LoggingConfigurator singleton;
  public static LoggingConfigurator getInstance()
  {
    // The node is compared by reference, so a new configuration object yields a fresh instance
    // even when its content is identical.
    if ( singleton == null || singleton.configNode != ORBConfig.getLoggingConfig().getConfigNode() )
      singleton = new LoggingConfigurator();
    return singleton;
  }
  
  public Hashtable getLoggingPolicy()
  {
    return loggingConfig.getLoggingPolicies();
  }
  
  public Hashtable getFileParams( String fileName )
  {
    Hashtable hashtable = new Hashtable();
    // A null name, or one not produced by a current logger, yields an empty table and leaves the
    // LogReader untouched.
    if ( fileName == null || !getFileList().contains( fileName ) )
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "log file is not one of the logger files: " + fileName );
      return hashtable;
    }
    LogReader readerLogger = LogReader.getInstance();
    // Selects the file on the shared LogReader, which later getLog calls read from.
    readerLogger.setReader( fileName );

    hashtable.put( "numberOfPages", readerLogger.getNumberOfPages() );

    return hashtable;
  }
  
  public List< String > getFileList()
  {
    List< String > fileNames = new ArrayList< String >();
    Enumeration e = Log.getLoggers();
    while( e.hasMoreElements() )
    {
      // Every registered logger is cast to WriterLogger; loggers with no file names add nothing,
      // and duplicate names across loggers are kept.
      WriterLogger logger = (WriterLogger) e.nextElement();
      String[] fileNamesArray = logger.getFileNames();
      if (fileNamesArray != null )
        fileNames.addAll( Arrays.asList( fileNamesArray )  );
    }
    return fileNames;
  }
  
  /**
   * The page comes from whichever file getFileParams last selected on the LogReader; fileName is
   * not consulted here.
   */
  public String getLog( String fileName, int page )
  {
    return LogReader.getInstance().getPage( page );
  }
  
  public String getLog()
  {
    return LogReader.getInstance().getLogContent();
  }

  public String setLoggingPolicy( ILoggingPolicy loggingPolicy )
  {
    try
    {
      loggingConfig.setCurrentPolicy( loggingPolicy );
    }
    catch (IOException e)
    {
      // A failure to store the policy is only logged, and the policy name is returned either way.
      if ( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "unable to set current logging policy", e );
    }
    return loggingPolicy.getPolicyName();
  }
  
  public ArrayList<LoggingCategory> getLoggingCategories()
  {
    ArrayList<Node> categoryNodeList = new ArrayList<Node>();
    // Only direct children of the logging config node that are named log are gathered.
    for (Node node = configNode.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if ( node.getNodeName().equals( "log" ) )
      {
        categoryNodeList.add( node );
      }
    }

    ArrayList<LoggingCategory> loggingCategoryList = new ArrayList<LoggingCategory>();
    for ( int i = 0; i < categoryNodeList.size(); i++ )
    {
      // Example: an element <log enable="yes"> SERVER </log> becomes the category SERVER, enabled;
      // a missing or different enable value means disabled.
      if ( categoryNodeList.get( i ).getNodeType() == Node.ELEMENT_NODE )
      {
        Element xmlElement = (Element) categoryNodeList.get( i );
        loggingCategoryList.add( new LoggingCategory
                (
                  xmlElement.getTextContent().trim(),
                  "yes".equals( xmlElement.getAttribute( "enable" ) )
                ));
      }
    }
    return loggingCategoryList;
  }

 public void updateLoggingCategory( LoggingCategory loggingCategory )
  {
    // The configuration is updated first, then the running logger is started or stopped for that
    // category name.
    loggingConfig.enableCategory( loggingCategory.Name, loggingCategory.Enable );
    if( loggingCategory.Enable )
      Log.startLogging( loggingCategory.Name );
    else
      Log.stopLogging( loggingCategory.Name );
 }

}
