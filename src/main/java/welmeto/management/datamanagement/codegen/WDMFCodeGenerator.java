/*
 * Generates code for one user data model: its tables are grouped by connection and schema,
 * validated, and described in one XSD file together with many-to-many relations and stored
 * procedures, which WDMCodegen turns into a tree of code items. That tree is zipped with the XSD,
 * its server part is written to a temporary folder, compiled by an Ant build and packed into a
 * jar. The model's build counter, generated flag and line count are then saved. Progress goes
 * through sendProcessInfo to the log, to the messaging channel and to the current Red5 connection.
 * The static schemas map is shared by all calls: it records, for each database name, the schema
 * names that the latest run used.
 */
package welmeto.management.datamanagement.codegen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.xml.sax.helpers.AttributesImpl;

import welmeto.config.ORBServerConfig;
import welmeto.data.inspector.ColumnInfo;
import welmeto.data.inspector.IInspector;
import welmeto.data.inspector.StoredProcedureInfo;
import welmeto.data.inspector.TableInfo;
import welmeto.data.management.codegen.CodegenDatabaseInfo;
import welmeto.data.management.codegen.WDMCodegen;
import welmeto.data.management.codegen.XsdBuilder;
import welmeto.data.management.codegen.XsltExtention;
import welmeto.data.management.validation.Validator;
import welmeto.exceptions.ServiceException;
import welmeto.management.codegen.EGenerationMode;
import welmeto.management.codegen.RuntimeSettings;
import welmeto.management.datamanagement.DataManagementService;
import welmeto.management.datamanagement.DatabaseConnectionInfo;
import welmeto.management.datamanagement.Messaging;
import welmeto.management.datamanagement.TableMeta;
import welmeto.management.datamanagement.UserClassFieldInfo;
import welmeto.management.datamanagement.UserClassInfo;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.management.datamanagement.UserRelationInfo;
import welmeto.management.datamanagement.UserSettings;
import welmeto.management.datamanagement.UserTableInfo;
import welmeto.util.Paths;
import welmeto.util.UUID;
import welmeto.util.codegen.CodeDirectory;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodeItem;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.red5.Red5Utils;

public class WDMFCodeGenerator
  {
  /**
   * Keyed by database name. Each run clears the list for a database it visits and refills it, so
   * lists for databases absent from the current model keep their older contents.
   */
  public static HashMap<String, ArrayList<String>> schemas = new HashMap<String, ArrayList<String>>();
  /**
   * Cached from the class of the first connection that receives a message, and reused for every
   * later connection.
   */
  private static Method iServiceCapableConnectionInvokeMethod;

  /**
   * Always reports progress. Returns what the five-argument overload returns.
   */
  public int Generate( final String modelId, final String realUrlForCC, final String host, final int port )
          throws Throwable
    {
    return Generate( modelId, realUrlForCC, host, port, true );
    }

  /**
   * Returns the generated line count on success and 0 when the compile target fails. Validation,
   * IO and XSD errors propagate. The build counter and the settings are updated only on the
   * success path.
   */
  public int Generate( final String modelId, final String realUrlForCC, final String host, final int port, final boolean report )
          throws Throwable
    {
    final UserSettings userSettings = UserSettings.getSettings();
    final UserDataModel userDataModel = userSettings.getModel( modelId );

    if(report)
      sendProcessInfo( modelId, "Starting code generation for model \"" + modelId + "\"" );

    String url = realUrlForCC;
    String wsURL = null;

    // For javascript clients the host is replaced by a placeholder. For example, protocol http
    // with no explicit port and path "/svc" becomes http, "{server.hostname}", port 80 (the
    // protocol default) and "/svc".
    if( userDataModel.ClientLanguage.equals( "javascript" ) )
    {
        URL urlObj = new URL( realUrlForCC );
        url = urlObj.getProtocol() + "://{server.hostname}:" + ( ( urlObj.getPort() == -1 ) ? urlObj.getDefaultPort() : urlObj.getPort() ) + urlObj.getPath();
        
        int[] wsPorts = ORBServerConfig.getORBConfig().getWebSocketServerConfig().getPorts();

        // The WebSocket URL is built from the first configured port only, and stays null when no
        // port is configured.
        if ( wsPorts.length != 0 )
            wsURL = "ws://{server.hostname}:" + wsPorts[ 0 ];
    }
    final WDMCodegen codegen = new WDMCodegen();
    final NameMapper nameMapper = new NameMapper( userSettings, userDataModel );

    codegen.serverFileName = "codegen.java";
    codegen.serverNamespace = userDataModel.ServerNamespace;
    codegen.clientNamespace = userDataModel.ClientNamespace;
    codegen.generateEmptyClass = true;
    codegen.serverLanguage = userDataModel.ServerLanguage;
    codegen.clientLanguage = userDataModel.ClientLanguage;
    codegen.projectName = userDataModel.Name;
    codegen.generateTestDrive = userDataModel.IsGenerateTestDrive;
    codegen.generateUnitTests = userDataModel.IsGenerateUnitTests;

    // Nested grouping: connection id, then schema name, then the tables in model order. Both inner
    // levels are created on first sight of a key.
    final HashMap<String, HashMap<String, ArrayList<UserTableInfo>>> tables = new HashMap<String, HashMap<String, ArrayList<UserTableInfo>>>();

    for( final UserTableInfo tableInfo : userDataModel.Tables )
    {
      if( !tables.containsKey( tableInfo.DatabaseConnectionInfoId ) )
        tables.put( tableInfo.DatabaseConnectionInfoId, new HashMap<String, ArrayList<UserTableInfo>>() );
      if( !tables.get( tableInfo.DatabaseConnectionInfoId ).containsKey( tableInfo.SchemaName ) )
        tables.get( tableInfo.DatabaseConnectionInfoId ).put( tableInfo.SchemaName, new ArrayList<UserTableInfo>() );
      tables.get( tableInfo.DatabaseConnectionInfoId ).get( tableInfo.SchemaName ).add( tableInfo );
    }

    // An invalid model (a table without a primary key, a related table left out) is refused with
    // the errors before anything is written.
    for( final String dbId : tables.keySet() )
    {
      final Validator validator = new Validator( userDataModel, dbId );
      validator.validate();

      if( !validator.isModelValid() )
        throw new ServiceException( validator.getErrors() );
    }

    String outputPath = Paths.getOutputPath();
    final File outputFolder = new File( outputPath );
    if( !outputFolder.exists() )
      outputFolder.mkdirs();
    
    // getOutputPath ends with a separator, so the file name can be appended directly. This path
    // can differ from the Paths.getOutputPath folder created above.
    final String xsdFileName = getOutputPath() + "dbschema.xsd";    

    final FileOutputStream fos = new FileOutputStream( xsdFileName );
    final StreamResult streamResult = new StreamResult( fos );
    final SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

    final TransformerHandler xmlTextWriter = tf.newTransformerHandler();
    xmlTextWriter.getTransformer().setOutputProperty( "indent", "yes" );
    xmlTextWriter.getTransformer().setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
    xmlTextWriter.setResult( streamResult );
    xmlTextWriter.startDocument();
    // startSchema must come after startDocument, and the runtime settings follow it, so they are
    // written inside the schema before any database element.
    XsdBuilder.startSchema( xmlTextWriter );

    final AttributesImpl attribute = new AttributesImpl();
    // The model id is passed as the modelName attribute of the runtime settings element.
    attribute.addAttribute( "", "", "modelName", "", modelId );

    RuntimeSettings.applyRuntimeSettings( xmlTextWriter, EGenerationMode.FULL, 1, null, url, host, port, wsURL, attribute );

    for( final String dbId : tables.keySet() )
    {
      final DatabaseConnectionInfo databaseConnectionInfo = userSettings.getConnection( dbId );

      ArrayList<String> databaseSchemas;
      // The list is cleared rather than replaced so that any holder of the existing list object
      // sees the new contents.
      databaseSchemas = schemas.get( databaseConnectionInfo.DatabaseName );
      if( databaseSchemas != null )
        databaseSchemas.clear();
      else
      {
        databaseSchemas = new ArrayList<String>();
        schemas.put( databaseConnectionInfo.DatabaseName, databaseSchemas );
      }

      if( report )
        sendProcessInfo( modelId, "Building XSD file for " + databaseConnectionInfo.DatabaseName );

      // Each database's inspector is stored in codegen by database name. Its connection is closed
      // in the finally block even when writing fails.
      final IInspector inspector = databaseConnectionInfo.Connection.getInspector();
      codegen.inspectors.put( databaseConnectionInfo.DatabaseName, inspector );

      try
      {
        for( final Map.Entry<String, ArrayList<UserTableInfo>> tableEntry : tables.get( dbId ).entrySet() )
        {
          final String tableSchema = tableEntry.getKey();
          if( !databaseSchemas.contains( tableSchema ) )
            databaseSchemas.add( tableSchema );

          // Every schema of a database gets its own startDatabase/endDatabase pair in the XSD.
          XsdBuilder.startDatabase( xmlTextWriter, databaseConnectionInfo, tableSchema );

          // These values are overwritten for each schema visited, so nameMapper holds the values
          // of the last database processed when codegen.generate runs.
          nameMapper.quotePrefix = inspector.getQuotePrefix();
          nameMapper.quoteSuffix = inspector.getQuoteSuffix();
          nameMapper.schemaSeparator = inspector.getSchemaSeparator();

          if( !codegen.databases.contains( databaseConnectionInfo.DatabaseName ) )
            codegen.databases.put( databaseConnectionInfo.DatabaseName, new CodegenDatabaseInfo(
                    databaseConnectionInfo.Connection.Type.Id, inspector.getConnectionString( databaseConnectionInfo.DatabaseName ) ) );

          final ArrayList<UserTableInfo> userInfoTables = tableEntry.getValue();

          if( userDataModel.IsGenerateUnitTests )
          {
            if( report )
              sendProcessInfo( modelId, "Sorting tables" );

            final HashMap<String, TableMeta> tablesMeta = new HashMap<String, TableMeta>();
            for( final UserTableInfo userTableInfo : userInfoTables )
              tablesMeta.put( userTableInfo.Name, DataManagementService.GetTableMeta(
                      userTableInfo.DatabaseConnectionInfoId, userTableInfo.SchemaName, userTableInfo.Name, userTableInfo.type ) );
            // Pairwise swap pass: when table i depends on a later table j, the two change places,
            // which moves the depended-on table earlier. For example, [orders, customers] with
            // orders depending on customers becomes [customers, orders]. Each isDepends call gets
            // a fresh visited list.
            for( int i = 0; i < userInfoTables.size(); i++ )
              for( int j = i + 1; j < userInfoTables.size(); j++ )
                if( tablesMeta.get( userInfoTables.get( i ).Name ).isDepends( userInfoTables.get( j ).Name, tablesMeta, new ArrayList<TableMeta>() ) )
                {
                  final UserTableInfo temp = userInfoTables.get( j );
                  userInfoTables.set( j, userInfoTables.get( i ) );
                  userInfoTables.set( i, temp );
                }
          }

          final List<StoredProcedureInfo> storedProcedures = inspector.getStoredProcedures( databaseConnectionInfo.DatabaseName );
          // This scan runs over every table in the schema, procedures and views included, before
          // any table is written. Each table can then be given the relations that point at it and
          // be flagged if it is itself a link table.
          Map<String, List<ManyToManyRelation>> relationMap = processManyToManyRelations( databaseConnectionInfo, inspector, userInfoTables );
          Set<String> intermediateTables = extractIntermediateTables( relationMap );

          for( final UserTableInfo tableInfo : userInfoTables )
          {
            // Both lists are rebuilt for every table and passed to writeTable.
            final ArrayList<String> forcePrimaryKey = new ArrayList<String>();
            final ArrayList<String> ignoreForeignKeys = new ArrayList<String>();
            final UserClassInfo userClassInfo = userDataModel.getClassInfo( tableInfo.DatabaseConnectionInfoId, tableInfo.Name, tableInfo.SchemaName );
            // Tables with no class in the model produce no XSD entry.
            if( userClassInfo == null )
              continue;

            switch( tableInfo.type )
            {
            // For tables, the foreign keys of relations marked hidden are passed as keys to
            // ignore.
            case TableInfo.TYPE_TABLE:
              for( final UserRelationInfo relation : userClassInfo.Relations )
                if( relation.IsHidden )
                  ignoreForeignKeys.add( relation.ForeignKey );
              break;
            // For views, the columns of fields flagged primary in the model are passed as forced
            // primary keys.
            case TableInfo.TYPE_VIEW:
              for( final UserClassFieldInfo field : userClassInfo.Fields )
                if( field.IsPrimary )
                  forcePrimaryKey.add( field.ColumnName );
              break;
            default:
              break;
            }

            // Procedures are not written as tables. writeProcedures adds the inspector's stored
            // procedures after the loop.
            if( tableInfo.type == TableInfo.TYPE_PROCEDURE )
              continue;

            if( report )
              sendProcessInfo( modelId, "Adding table " + tableInfo.Name );

            // Relation map keys and intermediate table names are lower-cased, so the lookup
            // lower-cases the table name too. A table with no relations gets null here.
            XsdBuilder.writeTable( xmlTextWriter, databaseConnectionInfo, tableInfo.SchemaName, tableInfo.Name, inspector, forcePrimaryKey,
                    ignoreForeignKeys, relationMap.get( tableInfo.Name.toLowerCase() ), intermediateTables.contains( tableInfo.Name.toLowerCase() ) );
          }

          if( report )
            sendProcessInfo( modelId, "Adding stored procedures" );
          XsdBuilder.writeProcedures( xmlTextWriter, databaseConnectionInfo, inspector, storedProcedures );

          XsdBuilder.endDatabase( xmlTextWriter );
        }
      }
      finally
      {
        inspector.closeConnection();
      }
    }
    XsdBuilder.endSchema( xmlTextWriter );
    xmlTextWriter.endDocument();

    // The stream must be flushed and closed before codegen.generate reads the XSD file back.
    fos.flush();
    fos.close();

    CodeItem codegenResult = codegen.generate( xsdFileName, nameMapper );

    // The zip takes its name from the model and goes into the folder created earlier, not into
    // getOutputPath.
    outputPath += File.separator + userDataModel.Name + ".zip";

    final ZipOutputStream fileStream = new ZipOutputStream( new FileOutputStream( new File( outputPath ) ) );

    try
    {
      if( report )
        sendProcessInfo( modelId, "Saving generated code in a zip file" );
      // addXSD deletes the XSD file after copying it into the zip, so it must run after
      // codegen.generate has read it.
      CodeItem.saveToZip( fileStream, codegenResult );
      addXSD( xsdFileName, fileStream );
      fileStream.finish();
      fileStream.close();
    }
    catch( final Throwable e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e.getMessage() );
    }

    CodeItem serverCodeItem = codegenResult.find( "server" );
    // The name ends with a separator, so createJar can append "server" directly.
    String tempDirectoryName = getTempServerFilesDirectory();
    File tempDirectory = new File( tempDirectoryName );
    if( !tempDirectory.exists() )
      tempDirectory.mkdirs();

    // Writes the server items as source files under the temporary folder for the Ant build to
    // compile.
    CodeItem.CreateFile( serverCodeItem, tempDirectoryName );
    ArrayList filesToCompile = new ArrayList();
    CodeItem.CreateFilePaths( serverCodeItem, tempDirectoryName, filesToCompile );

    if( report )
      sendProcessInfo( modelId, "Compiling generated code" );
    String webInfPath = Paths.getWelmeToPath() + File.separator + "WEB-INF";
    // Both kinds of slash are normalised to the platform separator, because the WelmeTo path may
    // contain either.
    webInfPath = webInfPath.replace( '/', File.separatorChar );
    webInfPath = webInfPath.replace( '\\', File.separatorChar );

    String webInfClassesPath = webInfPath + File.separator + "classes";

    final Project project = new Project();
    project.init();
    final File buildFile = new File( webInfClassesPath + File.separator + "wdmfbuild.xml" );
    if( report )
    {
      sendProcessInfo( modelId, "Working directory " + tempDirectory );
      sendProcessInfo( modelId, "Lib directory " + webInfPath + File.separator + "lib" );
      sendProcessInfo( modelId, "Classes directory " + webInfPath + File.separator + "classes" );
    }
    // The properties are set before configureProject reads wdmfbuild.xml, so the build file can
    // refer to workdir, libdir and classesdir.
    project.setProperty( "workdir", tempDirectoryName );
    project.setProperty( "libdir", webInfPath + File.separator + "lib" );
    project.setProperty( "classesdir", webInfPath + File.separator + "classes" );

    ProjectHelper.configureProject( project, buildFile );

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream( baos );
    // System.err is redirected into a buffer so that compiler messages can be reported on failure.
    // It is restored once the compile finishes.
    final PrintStream originalErr = System.err;
    System.setErr( ps );

    try
    {
      project.executeTarget( "compile" );
    }
    catch( final Exception exception )
    {
      // Flushing the PrintStream puts everything written to System.err into the buffer before it
      // is read below.
      ps.flush();

      // The captured compiler output is sent to the client only when ERROR logging is enabled.
      if( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        String errorMsg = "Errors during WDMF code compilation";
        if( report )
          sendProcessInfo( modelId, errorMsg );
        Log.log( ILoggingConstants.ERROR, errorMsg );

        errorMsg = new String( baos.toByteArray() );
        if( report )
          sendProcessInfo( modelId, errorMsg );
        Log.log( ILoggingConstants.ERROR, errorMsg );

        if( report )
          sendProcessInfo( modelId, exception.toString() );
        Log.log( ILoggingConstants.ERROR, exception );
      }
      // The finally block still restores System.err. The temporary folder is left in place and the
      // model is not updated.
      return 0;
    }
    finally
    {
      System.setErr( originalErr );
    }

    if( report )
      sendProcessInfo( modelId, "Generating jar file" );

    // The jar is written to getOutputPath with an empty manifest and named after the model.
    JarOutputStream jarOutput = new JarOutputStream( new FileOutputStream( new File( getOutputPath() + userDataModel.Name + ".jar" ) ),
            new java.util.jar.Manifest() );

    // Jar entries come from walking the server code item tree, not from listing the temporary
    // folder.
    createJar( userDataModel.ServerNamespace, serverCodeItem, jarOutput, tempDirectoryName );

    CodeItem configItem = codegenResult.find( "App.Config" );
    ((CodeFile) configItem).save( getOutputPath() + userDataModel.ServerNamespace + ".config" );

    jarOutput.finish();
    jarOutput.close();
    baos.close();
    baos = null;
    // Removes what createJar left in the temporary folder. The folder itself is not deleted.
    cleanupTempDir( new File( tempDirectoryName ) );

    userDataModel.Build++;
    userDataModel.IsGenerated = true;
    userDataModel.LOC = codegenResult.getLineCount();
    userSettings.save();

    return userDataModel.LOC;
  }
  /**
   * Collects the lower-cased names of every link table named in the relation map.
   */
  private Set<String> extractIntermediateTables( Map<String, List<ManyToManyRelation>> relationMap )
  {
    Set<String> result = new HashSet<String>();

    for( List<ManyToManyRelation> relations : relationMap.values() )
    {
      for( ManyToManyRelation relation : relations )
        result.add( relation.getIntermElement().toLowerCase() );
    }

    return result;
  }
  /**
   * Treats a table as a many-to-many link only when it has exactly two columns and both are
   * primary-key columns with a foreign key. For each link table, processRelationPair records one
   * relation under each of the two referenced tables.
   */
  private Map<String, List<ManyToManyRelation>> processManyToManyRelations( DatabaseConnectionInfo databaseConnectionInfo, IInspector inspector, ArrayList<UserTableInfo> userInfoTables )
  {
    Map<String, List<ManyToManyRelation>> relationMap = new Hashtable<String, List<ManyToManyRelation>>(  );

    for( final UserTableInfo tableInfo : userInfoTables )
    {
      ColumnInfo[] columns = inspector.getColumns( databaseConnectionInfo.DatabaseName, tableInfo.SchemaName, tableInfo.Name );
      boolean isManyToMany = columns.length == 2;

      if( isManyToMany )
      {
        for( ColumnInfo columnInfo : columns )
        {
          if( !columnInfo.keyType.equals( "PRIMARY" ) || columnInfo.foreignKey == null )
          {
            isManyToMany = false;
            break;
          }
        }
      }

      if( isManyToMany )
      {
        ColumnInfo firstReferColumn = columns[0];
        ColumnInfo secondReferColumn = columns[1];

        String intermTableName = tableInfo.Name;

        processRelationPair( relationMap, firstReferColumn, secondReferColumn, intermTableName );
        processRelationPair( relationMap, secondReferColumn, firstReferColumn, intermTableName );
      }
    }

    return relationMap;
  }

  /**
   * Files the relation under the table that the second column references, lower-cased. For
   * example, with link table user_role (user_id referencing users, role_id referencing roles), the
   * call (user_id, role_id) adds, under "roles", a relation from users through user_role to the
   * column role_id references. The swapped call adds the mirror relation under "users".
   */
  private void processRelationPair( Map<String, List<ManyToManyRelation>> relationMap, ColumnInfo firstReferColumn, ColumnInfo secondReferColumn, String intermTableName )
  {
    ManyToManyRelation value = new ManyToManyRelation( firstReferColumn.foreignKey.table , firstReferColumn.foreignKey.column , intermTableName, firstReferColumn.name, secondReferColumn.name, secondReferColumn.foreignKey.column );

    List<ManyToManyRelation> relations = new ArrayList<ManyToManyRelation>();

    relations = relationMap.get( secondReferColumn.foreignKey.table.toLowerCase() );

    if( relations == null )
    {
      relations = new ArrayList<ManyToManyRelation>();
      relationMap.put( secondReferColumn.foreignKey.table.toLowerCase(), relations );
    }

    relations.add( value );
  }

  /**
   * Passes the message to XsltExtention.Progress; createJar uses it for each packaged file.
   */
  public void reportProgress( String msg )
    {
    XsltExtention.Progress( msg );
    }


  /**
   * Depth-first: a directory's contents are deleted before the directory, because File.delete does
   * not remove a non-empty directory. The directory passed in is only emptied, not deleted.
   */
  private void cleanupTempDir( final File dir )
    {
    File[] files = dir.listFiles();
    if( files != null )
      for( File file : files )
        {
        if (file.isDirectory())
          {
          cleanupTempDir( file );
          }

        file.delete();
        }
    }

  /**
   * Builds the same WEB-INF classes path that Generate uses to find wdmfbuild.xml.
   */
  protected String getAntDir() throws IOException
    {
    String antDir = Paths.getWelmeToPath() + File.separator + "WEB-INF" + File.separator + "classes";

    if ( Log.isLogging( ILoggingConstants.DEBUG ) )
        Log.log( ILoggingConstants.DEBUG, "directory for WDMF compilation ant script is " + antDir );

    return antDir;
    }

  /**
   * Walks the code item tree recursively. For a file, the path "server\java\a\b\Foo.java" becomes
   * the entry "a/b/Foo.class". The compiled class is read from the temporary folder, written to
   * the jar, and both the class and its source are deleted. App.Config, .cfc and .cfm items are
   * not packed.
   */
  private void createJar( String namespace, CodeItem codeItem, JarOutputStream jarOutput, String tempDirectoryName ) throws Exception
    {
    try
      {
    String classFileName = codeItem.getPath().replaceAll("\\.java", ".class");

    if ( codeItem.isFile() && !codeItem.Name.equals("App.Config") && !codeItem.getPath().endsWith(".cfc") && !codeItem.getPath().endsWith(".cfm") )
      {
      // The prefix is 12 characters long, and the item path must start with it. Backslashes in the
      // item path are turned into jar separators.
      String jarEntryPath = classFileName.substring("server\\java\\".length()).replace('\\', '/');
      JarEntry jarEntry = new JarEntry(jarEntryPath);

      jarOutput.putNextEntry(jarEntry);

      File classFile = new File(tempDirectoryName + "server" + File.separator + jarEntryPath.replace('/', File.separatorChar));

      reportProgress("Packaging file " + classFile.getName());

      FileInputStream fis = new FileInputStream( classFile );

      byte []codBytes = new byte[fis.available()];

      fis.read( codBytes );

      fis.close();
      fis = null;

      classFile.delete();
      new File(tempDirectoryName + codeItem.getPath()).delete(); // delete java files when pack

      jarOutput.write( codBytes, 0, codBytes.length );
      }
    else if (codeItem.isDirectory())
      {
      for( CodeItem item : ((CodeDirectory)codeItem).getItems() )
        this.createJar(namespace, item, jarOutput, tempDirectoryName);

      // The directory is deleted after its children have been handled. File.delete succeeds only
      // when they have left it empty.
      String path = namespace.replace('.', File.separatorChar) + File.separator + codeItem.getPath().substring("server\\".length()).replace('\\', File.separatorChar);
      File dirToDelete = new File(tempDirectoryName + "server" + File.separator + "java" + File.separator + path);
      dirToDelete.delete();
      }

    // Runs on every recursive call. The delete simply returns false once the file is gone.
    File appConfig = new File( tempDirectoryName + "server" + File.separator + "java" + File.separator + "App.Config");
    appConfig.delete();


    }
    catch ( final Exception exception )
      {
      if ( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, exception );

      // The exception is logged at each level of the recursion and then rethrown to Generate.
      throw exception;
      }
    }

  private String getTempServerFilesDirectory()
    {
    // A fresh UUID gives each run its own folder. The trailing separator lets callers append names
    // directly.
    return Paths.getWelmeToPath() + File.separator + "temp" + File.separator + new UUID().getKey() + File.separator;
    }

  private String getOutputPath()
    {
    return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "wdm" + File.separator + "output" + File.separator;
    }

  private void addXSD( String path, ZipOutputStream outputStream ) throws Throwable
    {
    // The XSD is stored under support/ in the zip.
    final ZipEntry zipEntry = new ZipEntry( "support/dbschema.xsd" );
    outputStream.putNextEntry( zipEntry );

    final File xsdFile = new File( path );
    FileInputStream fis = new FileInputStream( xsdFile );

    final byte[] xsdBytes = new byte[fis.available()];

    fis.read( xsdBytes );
    outputStream.write( xsdBytes, 0, xsdBytes.length );

    fis.close();
    fis = null;

    // The source XSD is removed once it has been copied, so only the zip keeps it.
    xsdFile.delete();
    }

  /**
   * Messages go to up to three places: the INFO log when enabled, the messaging channel for the
   * model, and the current Red5 connection's "onCodegenProcess" call.
   */
  private static void sendProcessInfo( final String modelGuid, final String msg )
    {
    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "WDMF Code Generator: " + msg );

    Messaging.send( modelGuid, "CodegenProcess", msg );

    // notify the current connection's client, looked up through reflection
    try
    {
      final Object connection = Red5Utils.getConnectionLocal();

      if( connection != null )
      {
        if( iServiceCapableConnectionInvokeMethod == null )
        {
          final Class iServiceCapableConnectionClass = connection.getClass();
          iServiceCapableConnectionInvokeMethod = iServiceCapableConnectionClass.getMethod( "invoke", String.class, Object[].class );
        }

        // Any failure in the lookup or the call is ignored, so progress messages never stop code
        // generation.
        iServiceCapableConnectionInvokeMethod.invoke( connection, "onCodegenProcess", new Object[]{msg} );
      }
    }
    catch( final Throwable ignore )
    {
    }
    }
  }
