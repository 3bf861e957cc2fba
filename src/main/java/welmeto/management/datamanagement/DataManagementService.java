/*
 * Manages stored database connections and data models, inspects live databases, generates code for
 * a model and deploys the generated output. Connections and models live in the settings object
 * returned by UserSettings.getSettings(), which every method reads and most methods save back.
 * Each change to a model takes lockModel on the model name, fetches the settings, edits them,
 * saves and unlocks in a finally block. Database reads get an IInspector from a connection and
 * close it in finally. Adding tables builds class, field and relation entries from the metadata
 * GetTableMeta reads, and Deploy copies the files found in the output path under the model's name.
 */
package welmeto.management.datamanagement;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;

import welmeto.ORBInfo;
import welmeto.data.inspector.ColumnDataTypeInfo;
import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.DatabaseInfo;
import welmeto.data.inspector.IInspector;
import welmeto.data.inspector.ParameterInfo;
import welmeto.data.inspector.RelationColumnInfo;
import welmeto.data.inspector.RelationInfo;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.data.management.codegen.DefaultNameMapper;
import welmeto.exceptions.ServiceException;
import welmeto.management.datamanagement.codegen.WDMFCodeGenerator;
import welmeto.management.utils.JarUtils;
import welmeto.util.Paths;
import welmeto.util.UUID;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class DataManagementService
{
  /**
   * Expects modelName.jar, a config named after the model's ServerNamespace and, for the CF
   * edition, modelName.zip to be present in the output path.
   */
  public void Deploy( String modelName ) throws Exception
  {
    String outputJarName = modelName + ".jar";
    String outputConfigName = UserSettings.getSettings().getModel( modelName ).ServerNamespace + ".config";

    JarUtils.copyFile( Paths.getOutputPath() + outputJarName, Paths.getJarPath() + outputJarName );
    JarUtils.copyFile( Paths.getOutputPath() + outputConfigName, Paths.getJarPath() + outputConfigName );

    // Only this server edition deploys script files. Every other edition stops after the jar and
    // config copies.
    if( ORBInfo.getServerEdition().equals( "WelmeTo for CF" ) )
    {
      // deploy CFC files in case of CF generation option
      String zipPath = Paths.getOutputPath() + File.separator + modelName + ".zip";
      ZipFile zipFile = new ZipFile( zipPath );
      Enumeration zipEntries = zipFile.entries();

      while( zipEntries.hasMoreElements() )
      {
        ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();

        // Only entries ending in .cfc or .cfm are extracted. All other archive entries are passed
        // over.
        if( !zipEntry.getName().endsWith( ".cfc" ) && !zipEntry.getName().endsWith( ".cfm" ) )
          continue;

        // The whole entry is read into memory first and written to disk only after its target path
        // has passed the folder check.
        InputStream is = zipFile.getInputStream( zipEntry );
        DataInputStream dis = new DataInputStream( is );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[ 1024 ];
        int len;

        while( ( len = dis.read( buffer ) ) != -1 )
          baos.write( buffer, 0, len );

        dis.close();

        // Only the length of the literal is used, not its characters. For example, an entry named
        // "server/cf/a/b.cfc" becomes "a/b.cfc". The prefix is cut off whichever separator the
        // archive used.
        String cfcName = zipEntry.getName().substring( "server\\cf\\".length() );
        String fileName = Paths.getWelmeToPath() + File.separator + cfcName;

        // Both slash forms are mapped to the platform separator, so archives written with either
        // one resolve to the same local path.
        fileName = fileName.replace( '/', File.separatorChar );
        fileName = fileName.replace( '\\', File.separatorChar );

        // Canonical paths resolve ".." segments and links, so an entry whose name climbs above the
        // WelmeTo folder is logged and skipped instead of being written outside it.
        if( !isInsideFolder( new File( Paths.getWelmeToPath() + File.separator ), new File( fileName ) ) )
        {
          if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
            Log.log( ILoggingConstants.EXCEPTION, "Skipping archive entry outside of WelmeTo folder - " + zipEntry.getName() );

          continue;
        }

        // Keeps everything up to and including the last separator. This always exists, because the
        // WelmeTo path plus a separator was prepended above.
        String folderPath = fileName.substring( 0, fileName.lastIndexOf( File.separator ) + 1 );

        File folder = new File( folderPath );

        // Missing parent folders are created so that nested entries can be written.
        if( !folder.exists() )
          folder.mkdirs();

        if( Log.isLogging( ILoggingConstants.DEBUG ) )
          Log.log( ILoggingConstants.DEBUG, "Deploying CFC - " + cfcName + " to " + folderPath );

        File cfcFile = new File( fileName );
        // An existing file at the target is overwritten.
        FileOutputStream fos = new FileOutputStream( cfcFile );

        fos.write( baos.toByteArray() );
        baos.close();
        fos.flush();
        fos.close();
      }

      zipFile.close();
    }
  }

  /**
   * Both paths are canonical, so "." and ".." segments and links are resolved before they are
   * compared.
   */
  private static boolean isInsideFolder( File baseFolder, File file ) throws IOException
  {
    String basePath = baseFolder.getCanonicalPath();

    // Adding the trailing separator stops sibling folders from matching by prefix. With a base of
    // "/w", the file "/wx/f" does not start with "/w/" and is rejected, while "/w/f" passes.
    if( !basePath.endsWith( File.separator ) )
      basePath = basePath + File.separator;

    return file.getCanonicalPath().startsWith( basePath );
  }

  /**
   * Returns the settings list itself, not a copy, so changes made by callers reach the shared
   * settings.
   */
  public ArrayList GetConnections()
  {
    return UserSettings.getSettings().DatabaseConnections;
  }

  /**
   * Always lists the same four server types, in this order.
   */
  public ArrayList GetDatabaseTypes()
  {
    ArrayList<ServerType> list = new ArrayList<ServerType>();

    list.add( new ServerType( DatabaseInfo.MSSQL ) );
    list.add( new ServerType( DatabaseInfo.MYSQL ) );
    list.add( new ServerType( DatabaseInfo.ORACLE ) );
    list.add( new ServerType( DatabaseInfo.POSTGRESQL ) );

    return list;
  }

  /**
   * Same as the five-argument form with report set to true.
   */
  public int Generate( String modelName, String url, String server, int port ) throws ServiceException
  {
    return Generate( modelName, url, server, port, true );
  }

  /**
   * Delegates to a new WDMFCodeGenerator on each call and returns whatever count it produces.
   */
  public int Generate( String modelName, String url, String server, int port, boolean report ) throws ServiceException
  {
    try
    {
      WDMFCodeGenerator wdmfCodeGen = new WDMFCodeGenerator();
      return wdmfCodeGen.Generate( modelName, url, server, port, report );
    }
    catch( ServiceException refused )
    {
      // an invalid model: the caller gets the validator's errors
      throw refused;
    }
    catch( TransformerException exception )
    {
      // For a transformer failure, the message with its location is logged along with the
      // exception.
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, exception.getMessageAndLocation(), exception );
    }
    catch( Throwable exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, exception );
    }

    // 0 is returned for any other failure, and the cause is only logged.
    return 0;
  }

  /**
   * The inspector comes from the connection description supplied by the caller. It is not looked
   * up in the stored settings.
   */
  public List GetDatabases( ServerConnectionInfo connectionInfo ) throws Exception
  {
    IInspector inspector = null;
    try
    {
      inspector = connectionInfo.getInspector();
      return inspector.getDatabases();
    }
    finally
    {
      if( inspector != null )
        inspector.closeConnection();
    }
  }

  /**
   * Looks up the stored connection by id and passes 100 as the third argument to the inspector's
   * getData.
   */
  public List GetData( String connectionId, String schema, String table ) throws Throwable
  {
    DatabaseConnectionInfo databaseConnection = UserSettings.getSettings().getConnection( connectionId );
    IInspector inspector = null;
    try
    {
      inspector = databaseConnection.Connection.getInspector();
      return inspector.getData( databaseConnection.DatabaseName, new TableInfo( table, schema ), 100 );
    }
    finally
    {
      if( inspector != null )
        inspector.closeConnection();
    }
  }

  /**
   * Registers a new connection with a fresh UUID key and returns it.
   */
  public DatabaseConnectionInfo CreateDatabaseConnection( ServerConnectionInfo connectionInfo, String database )
  {
    DatabaseConnectionInfo databaseConnectionInfo = new DatabaseConnectionInfo();

    if( connectionInfo.Type.Name.equals( "Oracle" ) )
    {
      // For Oracle, a user named SYS in any letter case gets " as SYSDBA" appended. The caller's
      // ServerConnectionInfo is changed in place, and that same object becomes the stored
      // connection.
      if( connectionInfo.UserName.equalsIgnoreCase( "SYS" ) )
      {
        connectionInfo.UserName = connectionInfo.UserName + " as SYSDBA";
      }
    }

    databaseConnectionInfo.Connection = connectionInfo;
    databaseConnectionInfo.DatabaseName = database;
    databaseConnectionInfo.Id = new UUID().getKey();

    UserSettings userSettings = UserSettings.getSettings();
    userSettings.DatabaseConnections.add( databaseConnectionInfo );

    // The connection is already in the in-memory list at this point, so if saving fails it is only
    // logged and the connection is still returned.
    try
    {
      userSettings.save();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    return databaseConnectionInfo;
  }

  public List<UserDataModel> GetDataModels()
  {
    return UserSettings.getSettings().DataModels;
  }

  /**
   * Throws when the model does not exist. Otherwise it checks each table against its live database
   * and drops the ones that no longer exist before returning the list.
   */
  public List GetDataModelTables( String name ) throws Exception
  {
    UserSettings userSettings = UserSettings.getSettings();
    UserDataModel userDataModel = userSettings.getModel( name );

    if( userDataModel == null )
      throw new Exception( "Data model with name '" + name + "' not found" );

    ArrayList<UserTableInfo> removedTables = new ArrayList<UserTableInfo>();

    // verify all tables exist
    for( UserTableInfo tableInfo : userDataModel.Tables )
    {
      // Opens and closes one inspector per table. Any inspector failure propagates before anything
      // is removed.
      DatabaseConnectionInfo connection = userSettings.getConnection( tableInfo.DatabaseConnectionInfoId );
      IInspector inspector = null;
      try
      {
        inspector = connection.Connection.getInspector();
        if( !inspector.isTableExists( connection.DatabaseName, tableInfo ) )
          removedTables.add( tableInfo );
      }
      finally
      {
        if( inspector != null )
          inspector.closeConnection();
      }
    }

    // if we found not existing tables - remove them
    if( removedTables.size() > 0 )
    {
      // Settings and model are fetched again after the lock is taken, and the removal is applied
      // to that model.
      try
      {
        UserSettings.lockModel( name );
        userSettings = UserSettings.getSettings();
        userDataModel = userSettings.getModel( name );

        // List.remove(Object) matches by equals, so the entries collected from the pre-lock model
        // are matched against the re-fetched list by UserTableInfo equality.
        for( UserTableInfo removedTable : removedTables )
          userDataModel.Tables.remove( removedTable );

        userSettings.save();
      }
      finally
      {
        UserSettings.unlockModel( name );
      }
    }

    return userDataModel.Tables;
  }

  /**
   * Returns the inspector's table list for the connection's database. The inspector is closed even
   * if that call throws.
   */
  public List<TableInfo> GetDatabaseTables( String connectionId ) throws Exception
  {
    DatabaseConnectionInfo databaseConnection = UserSettings.getSettings().getConnection( connectionId );
    IInspector inspector = null;

    try
    {
      inspector = databaseConnection.Connection.getInspector();
      return inspector.getTableInfos( databaseConnection.DatabaseName );
    }
    finally
    {
      if( inspector != null )
        inspector.closeConnection();
    }
  }

  /**
   * Any failure while listing tables is logged, and an empty list is returned instead of an
   * exception.
   */
  public List<UserSchemaInfo> GetTables( String connectionId )
  {
    List<TableInfo> tables;

    try
    {
      tables = GetDatabaseTables( connectionId );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );

      return Collections.emptyList();
    }

    return GetTables( connectionId, tables );
  }

  /**
   * Groups the given tables, views and the connection's stored procedures into one UserSchemaInfo
   * per schema name, created on first sight. Each bucket list is allocated on first use, so
   * buckets with no members stay null.
   */
  public List<UserSchemaInfo> GetTables( String connectionId, List<TableInfo> tables )
  {
    HashMap<String, UserSchemaInfo> schemas = new HashMap<String, UserSchemaInfo>();
    DatabaseConnectionInfo databaseConnection = UserSettings.getSettings().getConnection( connectionId );

    for( TableInfo tableInfo : tables )
    {
      UserSchemaInfo schemaInfo = schemas.get( tableInfo.SchemaName );
      if( schemaInfo == null )
      {
        schemaInfo = new UserSchemaInfo( tableInfo.SchemaName );
        schemas.put( tableInfo.SchemaName, schemaInfo );
      }

      // 0 - table, 1 - view
      switch( tableInfo.type )
      {
      case TableInfo.TYPE_TABLE:
        if( schemaInfo.TableInfoList == null )
          schemaInfo.TableInfoList = new ArrayList<UserTableInfo>();
        schemaInfo.TableInfoList.add( new UserTableInfo( tableInfo, databaseConnection.Id ) );
        break;

      case TableInfo.TYPE_VIEW:
        if( schemaInfo.ViewInfoList == null )
          schemaInfo.ViewInfoList = new ArrayList<UserTableInfo>();
        schemaInfo.ViewInfoList.add( new UserTableInfo( tableInfo, databaseConnection.Id ) );
        break;

      // Types other than table or view are ignored here, so they only show up if they appear among
      // the stored procedures.
      default:
        break;
      }
    }

    // A failure to read stored procedures is only logged, so the schemas already built from the
    // tables are still sorted and returned.
    IInspector inspector = null;
    try
    {
      inspector = databaseConnection.Connection.getInspector();
      List<StoredProcedureInfo> procedures = inspector.getStoredProcedures( databaseConnection.DatabaseName );

      for( StoredProcedureInfo storedProcedureInfo : procedures )
      {
        UserSchemaInfo schemaInfo = schemas.get( storedProcedureInfo.SchemaName );
        if( schemaInfo == null )
        {
          schemaInfo = new UserSchemaInfo( storedProcedureInfo.SchemaName );
          schemas.put( storedProcedureInfo.SchemaName, schemaInfo );
        }
        if( schemaInfo.StoredProceduresList == null )
          schemaInfo.StoredProceduresList = new ArrayList<UserTableInfo>();
        schemaInfo.StoredProceduresList.add( new UserTableInfo( storedProcedureInfo, databaseConnection.Id ) );
      }
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    finally
    {
      if( inspector != null )
        inspector.closeConnection();
    }

    for( UserSchemaInfo schemaInfo : schemas.values() )
      schemaInfo.Sort();

    return new ArrayList<UserSchemaInfo>( schemas.values() );
  }

  /**
   * Static, so addTableToDataModelNoSave can call it directly. It opens one inspector, which
   * serves every column query below, and closes it at the end.
   */
  public static TableMeta GetTableMeta( String connectionId, String schema, String table, int type ) throws Exception
  {
    TableMeta tableMeta = new TableMeta();

    DatabaseConnectionInfo databaseConnection = UserSettings.getSettings().getConnection( connectionId );
    IInspector inspector = null;

    try
    {
      inspector = databaseConnection.Connection.getInspector();

      // 2 - stored procedure
      if( type == TableInfo.TYPE_PROCEDURE )
      {
        // Procedures have no columns, so each parameter becomes a ColumnInfo that carries only its
        // name and data type name. Relations stay empty.
        StoredProcedureInfo storedProcedureInfo = inspector.getStoredProcedureInfo( table, schema, databaseConnection.DatabaseName );
        for( ParameterInfo parameter : storedProcedureInfo.Parameters )
        {
          ColumnInfo columnInfo = new ColumnInfo();
          columnInfo.dataTypeInfo = new ColumnDataTypeInfo();
          columnInfo.dataTypeInfo.dataType = parameter.DataType.Name;
          columnInfo.name = parameter.Name;

          tableMeta.Columns.add( columnInfo );
        }
      }
      else
      {
        // Parent relations are added before child relations, and both use the same lookup call
        // with a different role string.
        Collections.addAll( tableMeta.Columns, inspector.getColumns( databaseConnection.DatabaseName, schema, table ) );
        tableMeta.Relations.addAll( inspector.getRelations( databaseConnection.DatabaseName, table, schema, "Parent" ) );
        tableMeta.Relations.addAll( inspector.getRelations( databaseConnection.DatabaseName, table, schema, "Child" ) );

        ArrayList<String> pkColumns = new ArrayList<String>();
        for( ColumnInfo columnInfo : tableMeta.Columns )
          if( columnInfo.keyType == "PRIMARY" )
            pkColumns.add( columnInfo.name );

        for( RelationInfo relationInfo : tableMeta.Relations )
        {
          if( relationInfo.Type == "Parent" )
          {
            int columnsIncludedInPrimaryKey = 0;

            for( RelationColumnInfo relationColumnInfo : relationInfo.Columns )
              if( pkColumns.contains( relationColumnInfo.ColumnName ) )
                columnsIncludedInPrimaryKey++;

            // A relation counts as one-to-one only when the primary-key list is non-empty and the
            // relation's columns hit it as many times as the key has columns. For example, key
            // (A,B) with relation columns A,B gives 2 == 2, so IsOneToMany is false. Relation
            // column A alone gives 1 ≠ 2, so it is true. A table with no key always gives true.
            if( pkColumns.size() > 0 && columnsIncludedInPrimaryKey == pkColumns.size() )
              relationInfo.IsOneToMany = false;
            else
              relationInfo.IsOneToMany = true;
          }
          else
          {
            // In this branch the check runs against the related table's primary key, which costs
            // one extra getColumns call per relation. It compares RelatedColumnName rather than
            // ColumnName.
            ArrayList<String> pkColumnsRelation = new ArrayList<String>();

            int columnsIncludedInPrimaryKey = 0;
            ColumnInfo[] columnInfos = inspector.getColumns( databaseConnection.DatabaseName, relationInfo.RelatedSchemaName, relationInfo.RelatedTableName );

            for( ColumnInfo columnInfo : columnInfos )
              if( columnInfo.keyType == "PRIMARY" )
                pkColumnsRelation.add( columnInfo.name );

            for( RelationColumnInfo relationColumnInfo : relationInfo.Columns )
              if( pkColumnsRelation.contains( relationColumnInfo.RelatedColumnName ) )
                columnsIncludedInPrimaryKey++;

            if( pkColumnsRelation.size() > 0 && columnsIncludedInPrimaryKey == pkColumnsRelation.size() )
              relationInfo.IsOneToMany = false;
            else
              relationInfo.IsOneToMany = true;
          }
        }
      }
    }
    finally
    {
      if( inspector != null )
        inspector.closeConnection();
    }

    return tableMeta;
  }

  /**
   * Refuses the removal if any table in any model still uses this connection. The error names the
   * first model and table found.
   */
  public void RemoveConnection( String connectionId ) throws Exception
  {
    UserSettings userSettings = UserSettings.getSettings();
    DatabaseConnectionInfo connection = userSettings.getConnection( connectionId );

    for( int i = 0; i < userSettings.DataModels.size(); i++ )
    {
      UserDataModel model = userSettings.DataModels.get( i );
      for( UserTableInfo tableInfo : model.Tables )
      {
        if( tableInfo.DatabaseConnectionInfoId.equals( connectionId ) )
          throw new Exception( "Connection to database \"" + connection.DatabaseName + "\" can't be removed because it used in \"" + model.Name + "\" Model (at least in table \"" + tableInfo.Name + "\")" );
      }
    }

    // Removal and save happen only after every model has been scanned without a match.
    userSettings.DatabaseConnections.remove( connection );
    userSettings.save();
  }

  /**
   * The duplicate check is case-sensitive. A new model starts with java server code, actionscript
   * client code and empty namespaces.
   */
  public UserDataModel CreateDataModel( String name ) throws Exception
  {
    try
    {
      UserSettings.lockModel( name );

      UserSettings userSettings = UserSettings.getSettings();

      for( int i = 0; i < userSettings.DataModels.size(); i++ )
      {
        if( userSettings.DataModels.get( i ).Name.equals( name ) )
          throw new Exception( "Data model with name '" + name + "' already exists" );
      }

      UserDataModel userDataModel = new UserDataModel();
      userDataModel.Name = name;
      userDataModel.ServerLanguage = "java";
      userDataModel.ClientLanguage = "actionscript";
      userDataModel.ClientNamespace = "";
      userDataModel.ServerNamespace = "";
      userSettings.DataModels.add( userDataModel );
      userSettings.save();

      return userDataModel;
    }
    finally
    {
      UserSettings.unlockModel( name );
    }
  }

  /**
   * With create true, an existing name is an error. With create false, the existing model is
   * updated or a missing one is added. Only the six language, namespace and test flags are copied.
   * Tables and classes of an existing model are kept.
   */
  public UserDataModel SaveDataModel( UserDataModel model, boolean create ) throws Exception
  {
    try
    {
      UserSettings.lockModel( model.Name );

      UserSettings userSettings = UserSettings.getSettings();
      UserDataModel userDataModel = userSettings.getModel( model.Name );
      if( userDataModel == null )
      {
        userDataModel = new UserDataModel();
        userDataModel.Name = model.Name;
        userSettings.DataModels.add( userDataModel );
      }
      else
      {
        if( create )
          throw new Exception( "Data model with name \"" + model.Name + "\" already exists." );
      }

      userDataModel.ClientLanguage = model.ClientLanguage;
      userDataModel.ClientNamespace = model.ClientNamespace;
      userDataModel.IsGenerateTestDrive = model.IsGenerateTestDrive;
      userDataModel.IsGenerateUnitTests = model.IsGenerateUnitTests;
      userDataModel.ServerLanguage = model.ServerLanguage;
      userDataModel.ServerNamespace = model.ServerNamespace;
      userSettings.save();

      return userDataModel;
    }
    finally
    {
      UserSettings.unlockModel( model.Name );
    }
  }

  /**
   * Adds every table in one locked pass and saves once at the end. If one table fails, for example
   * as a duplicate, the exception leaves earlier additions only in memory and nothing is saved.
   */
  public List<AddTableResultInfo> AddTableRangeToDataModel( String modelName, List<UserTableInfo> tables ) throws Exception
  {
    try
    {
      UserSettings.lockModel( modelName );

      UserSettings userSettings = UserSettings.getSettings();
      UserDataModel userDataModel = userSettings.getModel( modelName );

      if( userDataModel == null )
        throw new Exception( "Data model with name '" + modelName + "' not found" );

      // Any change to the model's tables clears IsGenerated, so the model counts as needing
      // generation again.
      userDataModel.IsGenerated = false;

      List<AddTableResultInfo> userClassInfos = new ArrayList<AddTableResultInfo>();

      int tablesCount = 0;
      for( UserTableInfo userTableInfo : tables )
      {
        userClassInfos.add( addTableToDataModelNoSave( userDataModel, userTableInfo.SchemaName, userTableInfo.Name, userTableInfo.DatabaseConnectionInfoId, userTableInfo.type, userTableInfo.getRelationAliases() ) );
        ++tablesCount;
        // Sends the running count after each table, for example 1, 2, 3 for three tables, with
        // "addTableRange" as the second argument.
        Messaging.send( modelName, "addTableRange", tablesCount );
      }

      userSettings.save();

      return userClassInfos;
    }
    finally
    {
      UserSettings.unlockModel( modelName );
    }
  }

  /**
   * Expects the caller to hold the model lock and to save afterwards. The table entry and any new
   * class entry are added before the metadata is read, so a GetTableMeta failure leaves them in
   * the in-memory model.
   */
  private AddTableResultInfo addTableToDataModelNoSave( UserDataModel userDataModel, String schemaName, String tableName, String connectionId, int type, Map<String, String> reltionAliases ) throws Exception
  {
    String modelName = userDataModel.Name;

    for( int i = 0; i < userDataModel.Tables.size(); i++ )
    {
      UserTableInfo tableInfo = userDataModel.Tables.get( i );
      // A table counts as a duplicate only when name, connection id and schema all match. The same
      // table name in another schema or connection is allowed.
      if( tableInfo.Name.equals( tableName ) && tableInfo.DatabaseConnectionInfoId.equals( connectionId ) && tableInfo.SchemaName.equals( schemaName ) )
      {
        throw new Exception( "Data model name '" + modelName + "' already contains table '" + schemaName + "." + tableName + "'" );
	  }
    }

    userDataModel.Tables.add( new UserTableInfo( schemaName, tableName, type, connectionId ) );

    // An existing class for this connection, table and schema is reused. Otherwise a new class is
    // named from the table name through the bean-name mapping and then made safe.
    UserClassInfo userClassInfo = userDataModel.getClassInfo( connectionId, tableName, schemaName );
    if( userClassInfo == null )
    {
      userClassInfo = new UserClassInfo();
      userClassInfo.DatabaseConnectionInfoId = connectionId;
      userClassInfo.TableName = tableName;
      userClassInfo.SchemaName = schemaName;
      userClassInfo.Name = DefaultNameMapper.getBeanSpecificationName( tableName );
      userClassInfo.Name = DefaultNameMapper.getSafeName( userClassInfo.Name );
      userDataModel.UserClasses.add( userClassInfo );
    }

    TableMeta tableMeta = GetTableMeta( connectionId, schemaName, tableName, type );

    // Adds one field per column (or per procedure parameter), named from the column through the
    // same two name-mapping steps as the class.
    for( int i = 0; i < tableMeta.Columns.size(); i++ )
    {
      ColumnInfo columnInfo = tableMeta.Columns.get( i );

      UserClassFieldInfo userClassFieldInfo = new UserClassFieldInfo();
      userClassFieldInfo.ColumnName = columnInfo.name;
      userClassFieldInfo.Name = DefaultNameMapper.getBeanSpecificationName( columnInfo.name );
      userClassFieldInfo.Name = DefaultNameMapper.getSafeName( userClassFieldInfo.Name );

      userClassInfo.Fields.add( userClassFieldInfo );
    }

    for( RelationInfo relationInfo : tableMeta.Relations )
    {
      UserRelationInfo userRelationInfo = new UserRelationInfo();
      String relAlias = null;
      // A caller-supplied alias keyed by the relation's foreign key takes precedence. Otherwise
      // the related table name is used, and the result is always prefixed with "Related" after the
      // safe-name step.
      if( reltionAliases != null )
        relAlias = reltionAliases.get( relationInfo.ForeignKey );
      userRelationInfo.Alias = DefaultNameMapper.getBeanSpecificationName( relAlias == null ? relationInfo.RelatedTableName : relAlias );
      userRelationInfo.Alias = "Related" + DefaultNameMapper.getSafeName( userRelationInfo.Alias );
      userRelationInfo.ForeignKey = relationInfo.ForeignKey;
      userRelationInfo.Type = relationInfo.Type;

      userClassInfo.Relations.add( userRelationInfo );
    }

    return new AddTableResultInfo( tableMeta, userClassInfo );
  }

  /**
   * Single-table form of AddTableRangeToDataModel. It passes no relation aliases and returns only
   * the class entry.
   */
  public UserClassInfo AddTableToDataModel( String modelName, String schemaName, String tableName, String connectionId, int type ) throws Exception
  {
    try
    {
      UserSettings.lockModel( modelName );

      UserSettings userSettings = UserSettings.getSettings();
      UserDataModel userDataModel = userSettings.getModel( modelName );

      if( userDataModel == null )
        throw new Exception( "Data model with name '" + modelName + "' not found" );

      userDataModel.IsGenerated = false;

      AddTableResultInfo addTableResultInfo = addTableToDataModelNoSave( userDataModel, schemaName, tableName, connectionId, type );
      userSettings.save();

      return addTableResultInfo.ClassInfo;
    }
    finally
    {
      UserSettings.unlockModel( modelName );
    }
  }

  private AddTableResultInfo addTableToDataModelNoSave( UserDataModel userDataModel, String schemaName, String tableName, String connectionId, int type ) throws Exception
  {
    return addTableToDataModelNoSave( userDataModel, schemaName, tableName, connectionId, type, null );
  }

  /**
   * Returns exactly one server language, chosen by the same edition check as Deploy.
   */
  public ArrayList GetServerLanguages()
  {
    ArrayList<ServerCodeLanguage> languages = new ArrayList<ServerCodeLanguage>();

    if( ORBInfo.getServerEdition().equals( "WelmeTo for CF" ) )
      languages.add( new ServerCodeLanguage( "javacf", "CF and Java" ) );
    else
      languages.add( new ServerCodeLanguage( "java", "Java" ) );

    return languages;
  }

  /**
   * Always offers the same two client languages.
   */
  public ArrayList GetClientLanguages()
  {
    ArrayList<ClientCodeLanguage> languages = new ArrayList<ClientCodeLanguage>();
    languages.add( new ClientCodeLanguage( "actionscript", "ActionScript 3" ) );
    languages.add( new ClientCodeLanguage( "javascript", "JavaScript" ) );
    return languages;
  }

  /**
   * Table and class are matched by name, connection id and schema. The schema argument must be
   * non-null, since equals is called on it.
   */
  public void RemoveDataModelTable( String modelName, String schemaName, String tableName, String connectionId ) throws Exception
  {
    try
    {
      UserSettings.lockModel( modelName );
      UserSettings userSettings = UserSettings.getSettings();

      UserDataModel userDataModel = userSettings.getModel( modelName );

      if( userDataModel == null )
        throw new Exception( "Data model with name '" + modelName + "' not found" );

      UserTableInfo tableInfo = null;

      for( int i = 0; i < userDataModel.Tables.size(); i++ )
      {
        UserTableInfo compareTableInfo = userDataModel.Tables.get( i );
        if( compareTableInfo.Name.equals( tableName ) && compareTableInfo.DatabaseConnectionInfoId.equals( connectionId ) && schemaName.equals( compareTableInfo.SchemaName ) )
        {
          tableInfo = compareTableInfo;
          break;
        }
      }

      UserClassInfo userClassInfo = null;
      for( int i = 0; i < userDataModel.UserClasses.size(); i++ )
      {
        UserClassInfo compareClassInfo = userDataModel.UserClasses.get( i );
        // Classes are matched by table name, connection and schema.
        if( compareClassInfo.TableName.equals( tableName ) && compareClassInfo.DatabaseConnectionInfoId.equals( connectionId ) && schemaName.equals( compareClassInfo.SchemaName ) )
        {
          userClassInfo = compareClassInfo;
          break;
        }
      }

      // When no table or class matched, the variables stay null, and remove is then called with
      // null. The model is still marked as not generated and saved.
      userDataModel.IsGenerated = false;
      userDataModel.Tables.remove( tableInfo );
      userDataModel.UserClasses.remove( userClassInfo );

      userSettings.save();
    }
    finally
    {
      UserSettings.unlockModel( modelName );
    }
  }

  /**
   * Errors, including a failed save, are only logged. The lock is released in every case.
   */
  public void RemoveModel( String modelName )
  {
    try
    {
      UserSettings.lockModel( modelName );
      UserSettings userSettings = UserSettings.getSettings();

      UserDataModel model = userSettings.getModel( modelName );
      userSettings.DataModels.remove( model );
      userSettings.save();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    finally
    {
      UserSettings.unlockModel( modelName );
    }
  }

  /**
   * The lookup is case-sensitive, unlike getModel below. A new model is made by CreateDataModel,
   * so a concurrent creation under the same name throws.
   */
  public UserDataModel FindOrCreateModel( String modelName ) throws Exception
  {
    // Iterates the live settings list returned by GetDataModels, outside any model lock.
    List<UserDataModel> models = GetDataModels();
    UserDataModel userDataModel = null;

    for( UserDataModel model : models )
    {
      if( model.Name.equals( modelName ) )
      {
        userDataModel = model;
        break;
      }
    }

    if( userDataModel == null )
      userDataModel = CreateDataModel( modelName );

    return userDataModel;
  }

  /**
   * Copies only the two namespaces from the given model and merges each of its classes through
   * updateClassInfo. If the stored model is missing, the resulting exception is logged like any
   * other failure.
   */
  public void UpdateUserModel( UserDataModel model )
  {
    try
    {
      UserSettings.lockModel( model.Name );
      UserSettings userSettings = UserSettings.getSettings();
      UserDataModel userDataModel = userSettings.getModel( model.Name );

      userDataModel.ClientNamespace = model.ClientNamespace;
      userDataModel.ServerNamespace = model.ServerNamespace;
      userDataModel.IsGenerated = false;

      for( int i = 0; i < model.UserClasses.size(); i++ )
        userDataModel.updateClassInfo( model.UserClasses.get( i ) );

      userSettings.save();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    finally
    {
      UserSettings.unlockModel( model.Name );
    }
  }

  /**
   * Merges one class into the stored model and clears IsGenerated. Failures, including an unknown
   * model name, are logged, not thrown.
   */
  public void UpdateUserClass( String modelName, UserClassInfo classInfo )
  {
    try
    {
      UserSettings.lockModel( modelName );
      UserSettings userSettings = UserSettings.getSettings();
      UserDataModel userDataModel = userSettings.getModel( modelName );

      userDataModel.IsGenerated = false;
      userDataModel.updateClassInfo( classInfo );

      userSettings.save();
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }
    finally
    {
      UserSettings.unlockModel( modelName );
    }
  }

  /**
   * Case-insensitive match that returns the first model in list order, or null when none matches.
   */
  public UserDataModel getModel( String modelName )
  {
    List<UserDataModel> models = GetDataModels();

    for( UserDataModel model : models )
    {
      if( model.Name.equalsIgnoreCase( modelName ) )
        return model;
    }

    return null;
  }

  /**
   * Inherits getModel's case-insensitive matching, so it can report true for a name that the
   * case-sensitive check in CreateDataModel would still accept.
   */
  public boolean isModelExist( String modelName )
  {
    return getModel( modelName ) != null;
  }
}
