/*
 * Holds the user's saved database connections and data models, reading them from and writing them
 * to one XML settings file whose path comes from Paths. getSettings is the entry point. Under a
 * per-path lock it returns the process-wide cached instance or builds a new one. load walks the
 * file with a StAX reader and hands the connections and datamodels sections to processConnections
 * and processDataModels, and the latter calls processTables and processMapping for each model's
 * children. save writes the same structure back under the same file lock and then makes the saved
 * instance the cache, which every later getSettings caller shares and changes through the public
 * lists.
 */
package welmeto.management.datamanagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

import welmeto.data.inspector.TableInfo;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class UserSettings
  {
  /**
   * Connections in file order. Tables and mapped classes refer to them by Id, which getConnection
   * looks up.
   */
  public ArrayList<DatabaseConnectionInfo> DatabaseConnections = new ArrayList<DatabaseConnectionInfo>();
  /**
   * Models in file order; getModel returns the first one whose Name matches.
   */
  public ArrayList<UserDataModel> DataModels = new ArrayList<UserDataModel>();

  /**
   * One lock per settings file path, created on first use by getLock and never removed. It guards
   * reading and writing that file and reading the cache in getSettings.
   */
  private static final Hashtable<String, Lock> fileLocks = new Hashtable<String, Lock>();
  /**
   * Per-model-name locks, taken only through lockModel and unlockModel; nothing in this class
   * takes them itself.
   */
  private static final Hashtable<String, Lock> modelLocks = new Hashtable<String, Lock>();
  /**
   * Instance that getSettings hands to every caller once the file has been read or a save has
   * finished; volatile so the assignment in save is visible to other threads.
   */
  private static volatile UserSettings cachedSettings = null;

  /**
   * Blocks until the calling thread holds the lock for fileName. Because it is a ReentrantLock, a
   * thread that already holds it only raises the hold count, and it must call unlockFile once per
   * call to lockFile.
   */
  private static void lockFile( String fileName )
  {
    Lock lock = getLock( fileLocks, fileName );
    lock.lock();
  }

  /**
   * Releases one hold. ReentrantLock throws IllegalMonitorStateException if the calling thread
   * does not hold the lock.
   */
  private static void unlockFile( String fileName )
  {
    Lock lock = getLock( fileLocks, fileName );
    lock.unlock();
  }

  /**
   * Counterpart of lockFile keyed by model name. The two maps are separate, so a model lock never
   * blocks access to the settings file.
   */
  protected static void lockModel( String modelName )
  {
    Lock lock = getLock( modelLocks, modelName );
    lock.lock();
  }

  protected static void unlockModel( String modelName )
  {
    Lock lock = getLock( modelLocks, modelName );
    lock.unlock();
  }

  /**
   * Synchronized on the class so that two threads asking for the same new key cannot each put
   * their own lock and then lock different objects. After the first call, a key always maps to the
   * same lock.
   */
  private static synchronized Lock getLock( Hashtable<String, Lock> hashtable, String key )
  {
    Lock entity = hashtable.get( key );

    if (entity == null)
      hashtable.put( key, entity = new ReentrantLock() );

    return entity;
  }

  /**
   * Private, so instances come only from getSettings, which fills them through load.
   */
  private UserSettings()
    {
    super();
    }

  /**
   * Called with the reader just past the connections start tag. It consumes events up to the
   * matching end tag, so load resumes after the section.
   */
  private void processConnections( XMLStreamReader reader ) throws XMLStreamException
    {
    DatabaseConnectionInfo databaseConnectionInfo = null;
    ServerConnectionInfo server = null;

    while( reader.hasNext() )
      {
      switch( reader.next() )
        {
        // Every start tag inside the section begins a new connection read from its attributes, so
        // the section is expected to hold only flat connection elements.
        case XMLStreamConstants.START_ELEMENT:

          databaseConnectionInfo = new DatabaseConnectionInfo();
          server = databaseConnectionInfo.Connection;
          databaseConnectionInfo.Id = reader.getAttributeValue( null, "id" );
          server.HostName = reader.getAttributeValue( null, "hostname" );
          String port = reader.getAttributeValue( null, "port" );

          // Port is optional: a missing or empty attribute leaves server.Port as it was, while a
          // non-numeric value throws NumberFormatException out of load.
          if( port != null && !port.isEmpty() )
            server.Port = Integer.parseInt( port );

          server.UserName = reader.getAttributeValue( null, "username" );
          server.Password = reader.getAttributeValue( null, "password" );
          // type is required; a missing attribute reaches parseInt as null and throws, which makes
          // getSettings fail.
          server.Type = new ServerType( Integer.parseInt( reader.getAttributeValue( null, "type" ) ) );
          databaseConnectionInfo.DatabaseName = reader.getAttributeValue( null, "database" );
          server.SID = reader.getAttributeValue( null, "sid" );

          break;

        case XMLStreamConstants.END_ELEMENT:
          String localName = reader.getLocalName();

          // Returning here hands control back to load, which carries on after the section.
          if( "connections".equals( localName ) )
            return;
          if( "connection".equals( localName ) )
            {
            // The connection is added on its end tag, so the list keeps file order.
            DatabaseConnections.add( databaseConnectionInfo );
            databaseConnectionInfo = null;
            server = null;
            }
        }
      }
    }

  /**
   * Reads the datamodels section into one UserDataModel per datamodel element. It hands tables and
   * mapping children to processTables and processMapping, which consume up to their own end tags
   * and fill the model most recently started.
   */
  private void processDataModels( XMLStreamReader reader ) throws XMLStreamException
    {
    UserDataModel userDataModel = null;

    while( reader.hasNext() )
      {
      int event = reader.next();

      switch( event )
        {
        case XMLStreamConstants.START_ELEMENT:
          String tagName = reader.getLocalName();

          if( "datamodel".equals( tagName ) )
            {
            userDataModel = new UserDataModel();
            userDataModel.Name = reader.getAttributeValue( null, "name" );
            userDataModel.ServerNamespace = reader.getAttributeValue( null, "servernamespace" );
            userDataModel.ClientNamespace = reader.getAttributeValue( null, "clientnamespace" );
            userDataModel.ServerLanguage = reader.getAttributeValue( null, "serverlanguage" );
            userDataModel.ClientLanguage = reader.getAttributeValue( null, "clientlanguage" );

            // A bad boolean or loc value is logged, and the model is still read and added with
            // the fields parsed before it.
            try
              {
              userDataModel.IsGenerated = Boolean.parseBoolean( reader.getAttributeValue( null, "generated" ) );
              userDataModel.IsGenerateTestDrive = Boolean.parseBoolean( reader.getAttributeValue( null, "generateTestDrive" ) );
              userDataModel.IsGenerateUnitTests = Boolean.parseBoolean( reader.getAttributeValue( null, "generateUnitTests" ) );
              userDataModel.LOC = Integer.parseInt( reader.getAttributeValue( null, "loc" ) );
              }
            catch( Exception e )
              {
              if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
                Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
              }

            // build lies outside the try, so a missing or non-numeric build throws out of load,
            // and getSettings then reports the whole file as unreadable.
            userDataModel.Build = Integer.parseInt( reader.getAttributeValue( null, "build" ) );
            }
          else
          if( "tables".equals( tagName ) )

            userDataModel.Tables.addAll( processTables( reader ) );
          else
          if( "mapping".equals( tagName ) )

            userDataModel.UserClasses.addAll( processMapping( reader ) );
          break;

        case XMLStreamConstants.END_ELEMENT:
          tagName = reader.getLocalName();

          // The datamodels end tag returns to load. A datamodel end tag adds the model with
          // everything read for it.
          if( "datamodels".equals( tagName ) )

            return;
          else
          if( "datamodel".equals( tagName ) )

            DataModels.add( userDataModel );

          break;
        }
      }
    }

  /**
   * Returns one model's entries grouped by kind: tables, then every other type, then views, each
   * group in file order. For example, A (table), V (view), P (procedure), B (table) come back as
   * A, B, P, V, and save writes them in that order.
   */
  private ArrayList<UserTableInfo> processTables( XMLStreamReader reader ) throws XMLStreamException
    {
    ArrayList<UserTableInfo> tableInfos = new ArrayList<UserTableInfo>();
    ArrayList<UserTableInfo> tables = new ArrayList<UserTableInfo>();
    ArrayList<UserTableInfo> procedures = new ArrayList<UserTableInfo>();
    ArrayList<UserTableInfo> view = new ArrayList<UserTableInfo>();
    UserTableInfo tableInfo = null;

    while( reader.hasNext() )
      {
      switch( reader.next() )
        {
        case XMLStreamConstants.START_ELEMENT:
          String tagName = reader.getLocalName();
          if( "table".equals( tagName ) )
            {
            tableInfo = new UserTableInfo();
            tableInfo.Name = reader.getAttributeValue( null, "name" );
            tableInfo.SchemaName = reader.getAttributeValue( null, "schema" );
            tableInfo.DatabaseConnectionInfoId = reader.getAttributeValue( null, "connection" );
            // Two encodings are accepted: a view flag of true or false, or the numeric type that
            // save writes. A view value that is neither true nor false, in any letter case, leaves
            // type at the value the UserTableInfo constructor gave it.
            String viewAttribute = reader.getAttributeValue( null, "view" );

            if(viewAttribute != null)
            {
              if("true".equalsIgnoreCase( viewAttribute ))
                tableInfo.type = TableInfo.TYPE_VIEW;
              else if("false".equalsIgnoreCase( viewAttribute ))
                tableInfo.type = TableInfo.TYPE_TABLE;
            }
            else
            {
              // A missing or non-numeric type is swallowed; the entry keeps its default type and
              // is still grouped by it.
              try
              {
                tableInfo.type = Integer.parseInt( reader.getAttributeValue( null, "type" ) );
              }
              catch ( Throwable e ){}
            }
            }
          break;

        case XMLStreamConstants.END_ELEMENT:
          tagName = reader.getLocalName();

          if( "table".equals( tagName ) )
          {
            // 0 - table, 1 - view, anything else - stored procedure
            switch (tableInfo.type)
            {
              case TableInfo.TYPE_TABLE:
                tables.add( tableInfo );
                break;
              case TableInfo.TYPE_VIEW:
                view.add( tableInfo );
                break;
              default:
                procedures.add( tableInfo );
            }
          }
          else if( "tables".equals( tagName ) )
          {
            // The groups are merged only at the closing tables tag. If the stream ends first, the
            // method returns an empty list.
            tableInfos.addAll( tables );
            tableInfos.addAll( procedures );
            tableInfos.addAll( view );
            return tableInfos;
          }
          break;
        }
      }
    return tableInfos;
    }

  /**
   * Reads a model's mapping section into one UserClassInfo per table element. Column and relation
   * elements are matched at any depth, so the columns and relations wrappers that save writes are
   * passed over. Each column or relation is attached to the table element most recently started.
   */
  private ArrayList<UserClassInfo> processMapping( XMLStreamReader reader ) throws XMLStreamException
    {
    ArrayList<UserClassInfo> userClassInfos = new ArrayList<UserClassInfo>();
    UserClassInfo userClassInfo = null;

    while( reader.hasNext() )
      {
      switch( reader.next() )
        {
        case XMLStreamConstants.START_ELEMENT:
          String tagName = reader.getLocalName();

          if( "table".equals( tagName ) )
            {
            userClassInfo = new UserClassInfo();
            userClassInfo.Name = reader.getAttributeValue( null, "alias" );
            userClassInfo.TableName = reader.getAttributeValue( null, "name" );
            userClassInfo.SchemaName = reader.getAttributeValue( null, "schema" );
            userClassInfo.DatabaseConnectionInfoId = reader.getAttributeValue( null, "connection" );
            }
          else
          if( "column".equals( tagName ) )
            {
            UserClassFieldInfo fieldInfo = new UserClassFieldInfo();
            fieldInfo.ColumnName = reader.getAttributeValue( null, "name" );
            fieldInfo.Name = reader.getAttributeValue( null, "alias" );
            // primary must be present because toLowerCase is called on it. The check ignores case,
            // so True and TRUE both count.
            fieldInfo.IsPrimary = "true".equals( reader.getAttributeValue( null, "primary" ).toLowerCase() );
            userClassInfo.Fields.add( fieldInfo );
            }
          else
          if( "relation".equals( tagName ) )
            {
            UserRelationInfo relationInfo = new UserRelationInfo();
            relationInfo.ForeignKey = reader.getAttributeValue( null, "name" );
            relationInfo.Alias = reader.getAttributeValue( null, "alias" );
            relationInfo.Type = reader.getAttributeValue( null, "type" );
            // hidden is read like primary: it must be present and is compared without regard to
            // case.
            relationInfo.IsHidden = "true".equals( reader.getAttributeValue( null, "hidden" ).toLowerCase() );

            userClassInfo.Relations.add( relationInfo );
            }
          break;

        case XMLStreamConstants.END_ELEMENT:
          tagName = reader.getLocalName();

          if( "table".equals( tagName ) )
            {
            // The class is added on its end tag, after all its columns and relations are attached.
            userClassInfos.add( userClassInfo );
            }
          else
          if( "mapping".equals( tagName ) )
            {
            return userClassInfos;
            }
          break;
        }
      }

    // Reached only if the stream ends before the mapping end tag; the classes completed so far are
    // returned.
    return userClassInfos;
    }

  /**
   * Scans the whole document for connections and datamodels start tags and delegates each one. A
   * file lacking either leaves that list empty, and any parse or format error propagates to
   * getSettings.
   */
  private void load( File file ) throws Exception
    {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Stops the parser from resolving external entities declared in the settings file.
    factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
    XMLStreamReader reader = factory.createXMLStreamReader( new FileInputStream( file ) );

    while( reader.hasNext() )
      {
      int event = reader.next();

      switch( event )
        {
        case XMLStreamConstants.START_ELEMENT:
          String localName = reader.getLocalName();

          if( localName.equals( "connections" ) )
            processConnections( reader );
          else
          if( localName.equals( "datamodels" ) )
            processDataModels( reader );
          break;
        }
      }
    }

  /**
   * Replaces the settings file's contents with both lists. It holds that path's file lock, so it
   * cannot interleave with getSettings or another save. The element and attribute names are the
   * ones the load methods read back, and tables get a numeric type rather than a view flag.
   */
  public void save() throws Exception
    {
    String fileName = Paths.getSettingsFilePath();

    try
      {
      lockFile( fileName );

    File file = new File( fileName );

    // Creates missing parent directories first, because FileOutputStream fails when the directory
    // does not exist.
    if( !file.getParentFile().exists() ) {
      file.getParentFile().mkdirs();
      }

    // Opening the stream empties the existing file before anything is written.
    FileOutputStream fos = new FileOutputStream( file );
    try
      {
    StreamResult streamResult = new StreamResult( fos );
    SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
    TransformerHandler xmlWriter = tf.newTransformerHandler();
    Transformer serializer = xmlWriter.getTransformer();
    serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
    serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
    // Sets a two-space indent through the Apache output property understood by the JDK's built-in
    // transformer; OutputKeys has no key for the indent width.
    serializer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
    xmlWriter.setResult( streamResult );
    xmlWriter.startDocument();
    // atts is never filled, so it serves as the empty attribute list for every wrapper element.
    AttributesImpl atts = new AttributesImpl();

    atts.clear();
    xmlWriter.startElement( "", "", "settings", atts );

    xmlWriter.startElement( "", "", "connections", atts );

    for( DatabaseConnectionInfo connection : DatabaseConnections )
      {
      AttributesImpl connectionAtts = new AttributesImpl();

      connectionAtts.clear();
      connectionAtts.addAttribute( "", "", "id", "", connection.Id );
      connectionAtts.addAttribute( "", "", "database", "", connection.DatabaseName );
      connectionAtts.addAttribute( "", "", "hostname", "", connection.Connection.HostName );
      connectionAtts.addAttribute( "", "", "username", "", connection.Connection.UserName );
      connectionAtts.addAttribute( "", "", "password", "", connection.Connection.Password );
      connectionAtts.addAttribute( "", "", "type", "", Integer.toString( connection.Connection.Type.Id ) );
      // A null SID is written as "0", so after a reload the SID reads back as the string "0"
      // rather than null.
      connectionAtts.addAttribute( "", "", "sid", "", connection.Connection.SID != null ? connection.Connection.SID : "0" );

      // port is left out when null, which processConnections accepts as a missing port.
      if( connection.Connection.Port != null )
        connectionAtts.addAttribute( "", "", "port", "", connection.Connection.Port.toString() );

      xmlWriter.startElement( "", "", "connection", connectionAtts );
      xmlWriter.endElement( "", "", "connection" );
      }

    xmlWriter.endElement( "", "", "connections" );

    xmlWriter.startElement( "", "", "datamodels", atts );

    for( UserDataModel dataModel : DataModels )
      {
      AttributesImpl datamodelAtts = new AttributesImpl();

      datamodelAtts.clear();
      datamodelAtts.addAttribute( "", "", "name", "", dataModel.Name );
      datamodelAtts.addAttribute( "", "", "servernamespace", "", dataModel.ServerNamespace );
      datamodelAtts.addAttribute( "", "", "clientnamespace", "", dataModel.ClientNamespace );
      datamodelAtts.addAttribute( "", "", "serverlanguage", "", dataModel.ServerLanguage );
      datamodelAtts.addAttribute( "", "", "clientlanguage", "", dataModel.ClientLanguage );
      datamodelAtts.addAttribute( "", "", "build", "", Integer.toString( dataModel.Build ) );
      datamodelAtts.addAttribute( "", "", "generated", "", Boolean.toString( dataModel.IsGenerated ) );
      datamodelAtts.addAttribute( "", "", "generateTestDrive", "", Boolean.toString( dataModel.IsGenerateTestDrive ) );
      datamodelAtts.addAttribute( "", "", "generateUnitTests", "", Boolean.toString( dataModel.IsGenerateUnitTests ) );
      datamodelAtts.addAttribute( "", "", "loc", "", Integer.toString( dataModel.LOC ) );

      xmlWriter.startElement( "", "", "datamodel", datamodelAtts );

      // Tables are written in list order; after a load, that is the grouped order processTables
      // produced.
      xmlWriter.startElement( "", "", "tables", atts );

      for( int j = 0; j < dataModel.Tables.size(); j++ )
        {
        UserTableInfo tableInfo = dataModel.Tables.get( j );
        AttributesImpl tableAtts = new AttributesImpl();

        tableAtts.clear();
        tableAtts.addAttribute( "", "", "name", "", tableInfo.Name );
        tableAtts.addAttribute( "", "", "schema", "", tableInfo.SchemaName );
        tableAtts.addAttribute( "", "", "connection", "", tableInfo.DatabaseConnectionInfoId );
        tableAtts.addAttribute( "", "", "type", "", String.valueOf( tableInfo.type ) );

        xmlWriter.startElement( "", "", "table", tableAtts );

        xmlWriter.endElement( "", "", "table" );
        }

      xmlWriter.endElement( "", "", "tables" );
      xmlWriter.startElement( "", "", "mapping", atts );

      for( int j = 0; j < dataModel.UserClasses.size(); j++ )
        {
        UserClassInfo classInfo = dataModel.UserClasses.get( j );
        AttributesImpl tableAtts = new AttributesImpl();

        tableAtts.clear();
        tableAtts.addAttribute( "", "", "alias", "", classInfo.Name );
        tableAtts.addAttribute( "", "", "name", "", classInfo.TableName );
        tableAtts.addAttribute( "", "", "schema", "", classInfo.SchemaName );
        tableAtts.addAttribute( "", "", "connection", "", classInfo.DatabaseConnectionInfoId );

        xmlWriter.startElement( "", "", "table", tableAtts );

        xmlWriter.startElement( "", "", "columns", atts );

        for( int k = 0; k < classInfo.Fields.size(); k++ )
          {
          UserClassFieldInfo fieldInfo = classInfo.Fields.get( k );

          // Only renamed or primary fields are written. For example, ID aliased ID and primary is
          // kept, NAME aliased Name is kept, and CODE aliased CODE that is not primary is dropped,
          // so after a reload Fields holds only the first two.
          if( !fieldInfo.Name.equals( fieldInfo.ColumnName ) || fieldInfo.IsPrimary )
            {
            AttributesImpl columnAtts = new AttributesImpl();

            columnAtts.clear();
            columnAtts.addAttribute( "", "", "name", "", fieldInfo.ColumnName );
            columnAtts.addAttribute( "", "", "alias", "", fieldInfo.Name );
            columnAtts.addAttribute( "", "", "primary", "", Boolean.toString( fieldInfo.IsPrimary ) );

            xmlWriter.startElement( "", "", "column", columnAtts );

            xmlWriter.endElement( "", "", "column" );
            }
          }

        xmlWriter.endElement( "", "", "columns" );
        xmlWriter.startElement( "", "", "relations", atts );

        for( int k = 0; k < classInfo.Relations.size(); k++ )
          {
          UserRelationInfo relationInfo = classInfo.Relations.get( k );
          AttributesImpl relationAtts = new AttributesImpl();

          relationAtts.clear();
          relationAtts.addAttribute( "", "", "name", "", relationInfo.ForeignKey );
          relationAtts.addAttribute( "", "", "type", "", relationInfo.Type );
          relationAtts.addAttribute( "", "", "alias", "", relationInfo.Alias );
          relationAtts.addAttribute( "", "", "hidden", "", Boolean.toString( relationInfo.IsHidden ) );

          xmlWriter.startElement( "", "", "relation", relationAtts );

          xmlWriter.endElement( "", "", "relation" );
          }

        xmlWriter.endElement( "", "", "relations" );
        xmlWriter.endElement( "", "", "table" );
        }

      xmlWriter.endElement( "", "", "mapping" );
      xmlWriter.endElement( "", "", "datamodel" );
      }

    xmlWriter.endElement( "", "", "datamodels" );

    xmlWriter.endElement( "", "", "settings" );
    xmlWriter.endDocument();

    fos.flush();
      }
    finally
      {
      fos.close();
      }

    // Only a save that finishes writing becomes the cache; an exception above leaves the previous
    // cached instance in place.
    cachedSettings = this;
      }
    finally
      {
      // Released in finally, so a failed save does not leave the path locked for every later
      // getSettings and save.
      unlockFile( fileName );
      }
    }

  /**
   * Linear search that returns the first connection whose Id equals id, or null when none does.
   */
  public DatabaseConnectionInfo getConnection( String id )
    {
    for( DatabaseConnectionInfo databaseConnectionInfo : DatabaseConnections )
      {
      if( databaseConnectionInfo.Id.equals( id ) )
        {
        return databaseConnectionInfo;
        }
      }

    return null;
    }

  /**
   * Same search over DataModels, matching Name exactly and with case.
   */
  public UserDataModel getModel( String modelName )
  {
    for( UserDataModel dataModel : DataModels )
    {
      if( dataModel.Name.equals( modelName ) )
      {
        return dataModel;
      }
    }
    return null;
  }

  /**
   * The first successful call caches its result, and every later call returns that same instance.
   * A missing file yields empty settings, which are cached too. An unreadable file is logged and
   * rethrown as IllegalStateException, and nothing is cached.
   */
  public static UserSettings getSettings()
    {
    String settingsFileName = Paths.getSettingsFilePath();

    try
      {
      // Taking the file lock before checking the cache means a save in progress finishes before
      // this reads either the cache or the file.
      lockFile( settingsFileName );

      if( cachedSettings != null )
        {
        return cachedSettings;
        }

      UserSettings userSettings = new UserSettings();

      try
        {
        File settingsFile = new File( settingsFileName );

        if( settingsFile.exists() )
          {
          userSettings.load( settingsFile );
          }

        // If load throws, this is skipped and nothing is cached, so the next call parses the file
        // again; the partly filled instance is not returned, so no save can overwrite the file.
        cachedSettings = userSettings;
        }
      catch( Exception e )
        {
        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, e );

        throw new IllegalStateException( "Can't read the settings file " + settingsFileName, e );
        }

      return userSettings;
      }
    finally
      {
      // Released on every path, including the early return of the cache and the rethrown
      // exception.
      unlockFile( settingsFileName );
      }
  }
}
