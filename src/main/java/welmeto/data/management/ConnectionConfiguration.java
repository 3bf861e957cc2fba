/*
 * Reads a database's connection string, driver and enableSynch flag from an XML config file, and
 * caches the result by config file and database name. getConnectionConfig is the entry point: it
 * builds the key and checks the shared static table. On a miss it parses the file under a lock
 * through initConnectionString and stores any non-null result. Because callers share the cached
 * instance, the setters change it for every later caller.
 */
package welmeto.data.management;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welmeto.util.ClassLoaders;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

class ConnectionConfiguration implements ILoggingConstants
{
  String connectionString;
  String driver;
  boolean enableSynch = true;

  /**
   * Keyed by config file and database name, so models of databases with the same name on different
   * servers keep their own connections.
   */
  static Hashtable<String, ConnectionConfiguration> cashedConfigs = new Hashtable<String,ConnectionConfiguration>();

  public ConnectionConfiguration(String connectionString, String driver, boolean enableSynch) {
    this.connectionString = connectionString;
    this.driver = driver;
    this.enableSynch = enableSynch;
  }

  /**
   * Returns null instead of throwing when the file can't be read or parsed; the error is only
   * logged.
   */
  protected static ConnectionConfiguration initConnectionString(String database, String configPath) {
    ConnectionConfiguration connectionString = null;
    try
    {
      boolean enableSynch = true;
      javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      // do not resolve external entities; parsers without these features keep their defaults
      try
      {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (javax.xml.parsers.ParserConfigurationException ignored)
      {
      }
      javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();

      byte[] data = ClassLoaders.loadResourceBytes(new java.io.File(configPath).toURI().toURL());

      Document document = db.parse(new ByteArrayInputStream(data));

      Element root = document.getDocumentElement();

      javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();;

      // A null name is treated as blank, which selects the first add entry instead of a named one.
      if (database == null) {database = "";}
      // the database name is bound as an XPath variable rather than pasted into the expression
      final String databaseName = database;
      xpath.setXPathVariableResolver(name -> "database".equals(name.getLocalPart()) ? databaseName : null);
      String connectionXpath = "";
      // A blank name uses the unfiltered path, and string evaluation yields the attribute of the
      // first matching add element. For example, entries Main then Reports give Main's connection
      // string.
      if (database.trim().length() == 0)
      {
        connectionXpath = "./connectionStrings/add/@connectionString";
      } else
      {
        connectionXpath = "./connectionStrings/add[@name=$database]/@connectionString";
      }
      // A name with no matching entry yields an empty string, not an error, so that result is
      // still built and cached.
      String connection = xpath.evaluate(connectionXpath, root);
      String driver = "";
      if (database.trim().length() == 0)
      {
      	driver = xpath.evaluate("./connectionStrings/add/@driver", root);
      }
      else
      {
      	driver = xpath.evaluate("./connectionStrings/add[@name = $database]/@driver", root);
      }

      try   
      {
        // Only a non-blank value overrides the default true. Boolean.parseBoolean returns true
        // just for "true" in any letter case, so "yes" or "1" turn synch off.
        String synch = xpath.evaluate("./enableSynch", root);
        if(synch != null && synch.trim().length() > 0)
        {
          enableSynch = Boolean.parseBoolean(synch);
        }
      } catch (XPathExpressionException e)
      {
        if( Log.isLogging( EXCEPTION ) )      
        Log.log( EXCEPTION, "Enable synch options not found in config file", e);
      }
      
      ConnectionConfiguration cc = new ConnectionConfiguration(connection, driver, enableSynch);
      connectionString = cc;
    }

    catch (Exception e)
    {
      if( Log.isLogging( EXCEPTION ) )      
      Log.log( EXCEPTION, "error loading a"+"ssembly config", e);
    }
    return connectionString;
  }

  public String getConnectionString()
  {
    return connectionString;
  }

  public void setConnectionString(String connectionString)
  {
    this.connectionString = connectionString;
  }

  public String getDriver()
  {
    return driver;
  }

  public void setDriver(String driver)
  {
    this.driver = driver;
  }

  public boolean isEnableSynch()
  {
    return enableSynch;
  }

  public void setEnableSynch(boolean enableSynch)
  {
    this.enableSynch = enableSynch;
  }

  public static ConnectionConfiguration getConnectionConfig(String database, Database db)
    {
      // For example, path conf/app.xml and database Sales give "conf/app.xml|Sales". A null
      // database gives "conf/app.xml|null", a separate entry from the blank name even though both
      // load the first add element.
      String key = db.getConfigFilePath() + "|" + database;
      ConnectionConfiguration input = cashedConfigs.get(key);
      if (input == null)
      {
        // The second lookup inside the lock stops two threads that missed together from both
        // parsing the file. A null result is not stored, so a failed load is retried on the next
        // call.
        synchronized(cashedConfigs)
        {
          input = cashedConfigs.get(key);
          if (input == null)
          {
            input = initConnectionString(database, db.getConfigFilePath());
            if (input != null)
            {
              cashedConfigs.put(key, input);
            }
          }
        }
      }
      return input;
    }

}
