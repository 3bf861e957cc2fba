/*
 * Ant task that either builds a data model from every table, view and stored procedure reachable
 * through one database connection, or generates code from an existing model and copies the
 * resulting zip. Ant first calls the setters with raw attribute strings. execute then checks the
 * action and runs processParameters to validate and convert them. Only after that does it create
 * the DataManagementService, which every helper reaches through the dms field. For create_model,
 * processDBType derives the ServerType and default port, and getConnection reuses a stored
 * connection whose details all match or creates a new one.
 */
package welmeto.management.datamanagement.ant;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import welmeto.data.inspector.DatabaseInfo;

import welmeto.exceptions.ServiceException;
import welmeto.management.datamanagement.DataManagementService;
import welmeto.management.datamanagement.DatabaseConnectionInfo;
import welmeto.management.datamanagement.ServerConnectionInfo;
import welmeto.management.datamanagement.ServerType;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.management.datamanagement.UserSchemaInfo;
import welmeto.management.datamanagement.UserTableInfo;
import welmeto.util.FileUtils;
import welmeto.util.Paths;

public final class WDMCodegenTask extends Task
{
  // -1 means "not specified", the default port of the database type is used then
  private int port = -1;

  /**
   * Stays -1 until processDBType maps the database type name, which happens only for create_model.
   */
  private int dbType = -1;

  /**
   * True only when the generateTestDrive attribute parses to an integer above zero: "1" gives
   * true, while "0" or "yes" leave it false.
   */
  private boolean generateTestDrive = false;
  private String action;
  private String welmetoPath;
  private String databaseTypeStr;
  private String host;
  /**
   * Raw port attribute; processParameters parses it into port.
   */
  private String portStr;
  private String schema;
  private String username;
  private String password;
  private String modelName;
  private String clientNamespace;
  private String serverNamespace;
  private String generateTestDriveStr;
  private String serverLanguage;
  private String clientLanguage;
  private String outputPath;

  /**
   * Set by processDBType; it supplies the default port and is the Type of any connection that
   * createConnection builds.
   */
  private ServerType serverType;

  /**
   * Created in execute after processParameters, so isModelExist, getConnection and
   * createConnection may only run after that point.
   */
  private DataManagementService dms;

  @Override
  public void execute() throws BuildException
  {
    // Code that resolves classes through the thread context class loader then sees the classes of
    // the loader that loaded this task.
    Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

    // Checked before processParameters, which calls action.equals without a null check.
    if( action == null || action.equals( "" ) )
    {
      throw new BuildException( "Parameter name is required" );
    }

    // Must run before the service is created because it sets the WelmeTo path that Paths reads.
    processParameters();

    dms = new DataManagementService();

    if( action.equals( "create_model" ) )
    {
      // isModelExist compares names case-insensitively, so an existing "Orders" also blocks
      // creating "orders".
      if( isModelExist() )
      {
        throw new BuildException( "Data Model with name " + modelName + " already exists" );
      }

      try
      {
        // The settings below are only written to the model object here; UpdateUserModel persists
        // them after all objects are added.
        UserDataModel model = dms.CreateDataModel( modelName );

        model.ClientNamespace = clientNamespace;
        model.ServerNamespace = serverNamespace;
        model.Build = 0;
        model.IsGenerated = false;
        model.IsGenerateTestDrive = generateTestDrive;
        model.IsGenerateUnitTests = false;
        model.LOC = 0;
        model.ServerLanguage = serverLanguage;
        model.ClientLanguage = clientLanguage;

        DatabaseConnectionInfo connectionInfo = getConnection();
        // One entry per schema; each of its table, view and stored procedure lists may be null and
        // is then skipped.
        List<UserSchemaInfo> schemas = dms.GetTables( connectionInfo.Id );

        for( UserSchemaInfo schema : schemas )
        {
          if( schema.TableInfoList != null )
          {
            for( UserTableInfo table : schema.TableInfoList )
            {
              // Each object passes its own type, so tables, views and stored procedures all go
              // through the same call.
              dms.AddTableToDataModel( modelName, table.SchemaName, table.Name, connectionInfo.Id, table.type );
            }
          }
          if( schema.ViewInfoList != null )
          {
            for( UserTableInfo table : schema.ViewInfoList )
            {
              dms.AddTableToDataModel( modelName, table.SchemaName, table.Name, connectionInfo.Id, table.type );
            }
          }
          if( schema.StoredProceduresList != null )
          {
            for( UserTableInfo table : schema.StoredProceduresList )
            {
              dms.AddTableToDataModel( modelName, table.SchemaName, table.Name, connectionInfo.Id, table.type );
            }
          }
        }

        dms.UpdateUserModel( model );

        System.out.println( "New model is created" );
      }
      catch( Exception e )
      {
        // Any failure while building the model fails the build.
        e.printStackTrace();
        throw new BuildException( "" );
      }
    }
    else if( action.equals( "generate_code" ) )
    {
      if( !isModelExist() )
      {
        throw new BuildException( "Model with provided name doesn't exist" );
      }

      int result;

      try
      {
        // The result is treated as a count of generated output, and a value of zero or below fails
        // the build below.
        result = dms.Generate( modelName, "http://localhost:8080", "localhost", 8080, false );
      }
      catch( ServiceException refused )
      {
        // an invalid model fails the build with the validator's errors
        throw new BuildException( refused.getMessage() );
      }

      // Fails when nothing was generated; when the output path equals the default output path the
      // zip is already in place and is not copied.
      if( result <= 0 )
      {
        throw new BuildException( "Code from the data model is not generated" );
      }
      else if( !outputPath.equals( Paths.getOutputPath() ) )
      {
        // The zip is named after the model. For model "Shop" it is read from Paths.getOutputPath()
        // + "Shop.zip" and copied to outputPath/Shop.zip.
        File generatedCode = new File( Paths.getOutputPath() + modelName + ".zip" );

        try
        {
          FileUtils.copyFile( generatedCode, new File( outputPath + File.separator + modelName + ".zip" ) );
        }
        catch( IOException e )
        {
          throw new BuildException( "Unable to copy generated code to the output location" );
        }
      }
    }
    else
    {
      throw new BuildException( "provided action name doesn't exist" );
    }

    // Reached only when the chosen action finished without throwing.
    super.execute();
  }

  /**
   * Validates attributes for the chosen action. Only create_model needs connection and language
   * attributes; welmetoPath is required for every action.
   */
  private void processParameters()
  {
    // Only create_model needs connection, database type and language attributes.
    if( action.equals( "create_model" ) )
    {
      // An empty port leaves port at -1, and processDBType then substitutes the default.
      if( portStr == null || portStr.equals( "" ) )
      {
        System.out.println( "Database port is not specified. Task will use a default port for provided database type \n" );
      }
      else
      {
        try
        {
          // "3306" gives 3306; a non-numeric value leaves port at -1, so the default port is used.
          port = Integer.parseInt( portStr );
        }
        catch( NumberFormatException e )
        {
        }
      }

      // An empty string counts as missing for each of the three.
      if( host == null || host.equals( "" ) || schema == null || schema.equals( "" ) || username == null || username.equals( "" ) )
        throw new BuildException( "Host, schema, and username are required" );

      // Only a null password becomes ""; getConnection later calls equals on the stored password.
      if( password == null )
      {
        System.out.println( "Password is not provided. By default the task is using a blank password\n" );
        password = "";
      }

      if( databaseTypeStr == null || databaseTypeStr.equals( "" ) )
        throw new BuildException( "Database type is required" );

      if( serverLanguage == null || serverLanguage.equals( "" ) )
        throw new BuildException( "server language parameter is required" );

      // The comparisons are case-sensitive, so "Java" is rejected here, and so is "JavaScript" for
      // the client language.
      if( !serverLanguage.equals( "java" ) )
        throw new BuildException( "currently, we do not support passed server code language.\nOnly 'java' is supported" );

      if( clientLanguage == null || clientLanguage.equals( "" ) )
        throw new BuildException( "client language parameter is required" );

      if( !clientLanguage.equals( "actionscript" ) && !clientLanguage.equals( "javascript" ) )
        throw new BuildException( "currently, we do not support passed client code language.\nOnly 'actionscript' and 'javascript' are supported" );

      // Runs after port parsing so that it can tell whether a default port is needed.
      processDBType();
    }
    else if( action.equalsIgnoreCase( "generate_code" ) )
    {
      // When the default is taken, outputPath equals Paths.getOutputPath() and execute skips the
      // copy.
      if( outputPath == null || outputPath.equals( "" ) )
      {
        System.out.println( "Save path is not provided. By default the path is the root directory of the ant script\n" );
        outputPath = Paths.getOutputPath();
      }
    }

    // Parsed for every action, but execute reads generateTestDrive only when creating a model.
    if( generateTestDriveStr == null || generateTestDriveStr.equals( "" ) )
    {
      System.out.println( "generateTestDrive is not provided. By default a test drive project will not be generated" );
    }
    else
    {
      try
      {
        generateTestDrive = Integer.parseInt( generateTestDriveStr ) > 0;
      }
      catch( NumberFormatException e )
      {
      }
    }

    // Required for every action and checked last, after the action-specific checks.
    if( welmetoPath == null || welmetoPath.equals( "" ) )
      throw new BuildException( "WelmeTo path is required parameter." );

    Paths.setWelmeToPath( welmetoPath );
  }

  private void processDBType()
  {
    // Matching ignores case, so "MySQL" maps to DatabaseInfo.MYSQL; any other name fails the
    // build.
    if( databaseTypeStr.equalsIgnoreCase( "mssql" ) )
    {
      dbType = DatabaseInfo.MSSQL;
    }
    else if( databaseTypeStr.equalsIgnoreCase( "mysql" ) )
    {
      dbType = DatabaseInfo.MYSQL;
    }
    else if( databaseTypeStr.equalsIgnoreCase( "postgresql" ) )
    {
      dbType = DatabaseInfo.POSTGRESQL;
    }
    else if( databaseTypeStr.equalsIgnoreCase( "oracle" ) )
    {
      dbType = DatabaseInfo.ORACLE;
    }
    else
    {
      throw new BuildException( "Provided database name is not supported" );
    }

    serverType = new ServerType( dbType );

    // -1 means no port was given or it did not parse, so the type's default Port string is parsed
    // instead.
    if( port == -1 )
    {
      port = Integer.parseInt( serverType.Port );
    }
  }

  private boolean isModelExist()
  {
    // Linear scan; the first case-insensitive name match ends it.
    List<UserDataModel> models = dms.GetDataModels();
    for( UserDataModel model : models )
    {
      if( model.Name.equalsIgnoreCase( modelName ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Schema, host and username are compared ignoring case, the password exactly and the port
   * numerically. The first match wins, and with none a new connection is created.
   */
  private DatabaseConnectionInfo getConnection()
  {
    List<DatabaseConnectionInfo> connections = dms.GetConnections();
    for( DatabaseConnectionInfo connection : connections )
    {
      ServerConnectionInfo connectionInfo = connection.Connection;

      if( connection.DatabaseName.equalsIgnoreCase( schema ) && connectionInfo.HostName.equalsIgnoreCase( host ) && connectionInfo.Port.intValue() == port && connectionInfo.UserName.equalsIgnoreCase( username ) && connectionInfo.Password.equals( password ) )
      {
        return connection;
      }
    }

    return createConnection();
  }

  /**
   * Relies on serverType and port set by processDBType, so it is only valid on the create_model
   * path.
   */
  private DatabaseConnectionInfo createConnection()
  {
    ServerConnectionInfo sci = new ServerConnectionInfo();
    sci.HostName = host;
    sci.UserName = username;
    sci.Password = password;
    sci.Type = serverType;
    sci.Port = port;

    return dms.CreateDatabaseConnection( sci, schema );
  }

  public final void setAction( String action )
  {
    this.action = action;
  }

  public final void setWelmetoPath( String welmetoPath )
  {
    this.welmetoPath = welmetoPath;
  }

  public final void setDatabaseType( String databaseTypeStr )
  {
    this.databaseTypeStr = databaseTypeStr;
  }

  /**
   * Stored as text; processParameters converts it and ignores values that do not parse.
   */
  public final void setPort( String port )
  {
    this.portStr = port;
  }

  public final void setHost( String host )
  {
    this.host = host;
  }

  public final void setSchema( String schema )
  {
    this.schema = schema;
  }

  public final void setUsername( String username )
  {
    this.username = username;
  }

  public final void setPassword( String password )
  {
    this.password = password;
  }

  public final void setModelName( String modelName )
  {
    this.modelName = modelName;
  }

  public final void setClientNamespace( String clientNamespace )
  {
    this.clientNamespace = clientNamespace;
  }

  public final void setServerNamespace( String serverNamespace )
  {
    this.serverNamespace = serverNamespace;
  }

  /**
   * Stored as text; processParameters turns it into the generateTestDrive flag.
   */
  public final void setGenerateTestDrive( String generateTestDrive )
  {
    this.generateTestDriveStr = generateTestDrive;
  }

  public final void setServerLanguage( String language )
  {
    this.serverLanguage = language;
  }

  public final void setClientLanguage( String language )
  {
    this.clientLanguage = language;
  }

  public final void setOutputPath( String outputPath )
  {
    this.outputPath = outputPath;
  }
}
