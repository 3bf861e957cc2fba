/*
 * Drives DataManagementService over remoting in a TestWebApp against the MariaDB and PostgreSQL
 * fixtures, then loads the jars it builds and uses the generated mappers directly and through
 * remoting. A connection is made with CreateDatabaseConnection and then passed by its Id to the
 * browsing and model calls. Models are kept in WEB-INF/datamanagement/settings.xml. store
 * generates and deploys the "store" model once for the whole class and three tests share it, so
 * each of them calls store before loading classes from its jar. Tests that add rows remove them in
 * finally blocks, so the fixture counts checked later still hold.
 */
package welmeto.management.datamanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.junit.ClassRule;
import org.junit.Test;

import welmeto.TestWebApp;
import welmeto.TestWebApp.Answer;
import welmeto.client.WelmetoClient;
import welmeto.data.management.DataMapper;
import welmeto.data.management.DataServiceMessage;
import welmeto.data.management.Database;
import welmeto.data.management.DomainObject;
import welmeto.data.management.IDataMapper;
import welmeto.data.management.QueryResult;
import welmeto.messaging.v3.FlexClient;

/**
 * The console's data management calls, made over remoting to the web application, against the
 * MariaDB and PostgreSQL test databases (database wdmtest, user wdm, password wdmpw, on
 * 127.0.0.1, with the fixtures loaded).
 */
public class DataManagementServiceTest
{
  /**
   * Remote calls name the service by this class name.
   */
  private static final String SERVICE = DataManagementService.class.getName();

  @ClassRule
  public static TestWebApp app = new TestWebApp();

  private static Object call( String method, Object... args ) throws Exception
  {
    // Returns the call's result; fault returns the fault message instead, for calls expected to
    // fail.
    return app.result( SERVICE, method, args );
  }

  private static String fault( String method, Object... args ) throws Exception
  {
    return app.call( SERVICE, method, args ).failure();
  }

  private static ServerConnectionInfo server( int type, int port )
  {
    // Connection settings for the fixture server at the given type index and port, logging in as
    // the fixture user; 0 with 3306 and 3 with 5432 are the pairs used here.
    ServerConnectionInfo info = new ServerConnectionInfo();
    info.Type = new ServerType( type );
    info.HostName = "127.0.0.1";
    info.Port = port;
    info.UserName = "wdm";
    info.Password = "wdmpw";
    return info;
  }

  /**
   * The names of the tables in a listing, in order.
   */
  private static String names( Object tables )
  {
    StringBuilder names = new StringBuilder();

    // A comma goes only between names, so three tables read "orders,customer,tag" and an empty
    // listing reads "".
    for( Object table : (Object[]) tables )
      names.append( names.length() == 0 ? "" : "," ).append( ( (UserTableInfo) table ).Name );

    return names.toString();
  }

  /**
   * Server types, databases, connections, tables with views and procedures, data preview and
   * table meta, on each server.
   */
  @Test
  public void databasesAreBrowsedOverRemoting() throws Exception
  {
    // The listing's order is fixed: the first type's name and the fourth type's default port,
    // given as text, are checked.
    Object[] types = (Object[]) call( "GetDatabaseTypes" );
    assertEquals( "Microsoft SQL Server", ( (ServerType) types[ 0 ] ).Name );
    assertEquals( "5432", ( (ServerType) types[ 3 ] ).Port );

    // Each row holds the server, the schema the tables are listed under, then the expected tables,
    // views and procedures. MariaDB lists the database name as the schema, PostgreSQL lists
    // public, and only the MariaDB fixture has empty_t.
    for( Object[] vendor : new Object[][]{ { server( 0, 3306 ), "wdmtest", "customer,customer_tag,empty_t,orders,tag", "v_customer", "get_customer" },
                                           { server( 3, 5432 ), "public", "customer,customer_tag,orders,tag", "v_customer", "f_add,f_noargs" } } )
    {
      assertTrue( Arrays.asList( (Object[]) call( "GetDatabases", vendor[ 0 ] ) ).contains( "wdmtest" ) );

      DatabaseConnectionInfo connection = (DatabaseConnectionInfo) call( "CreateDatabaseConnection", vendor[ 0 ], "wdmtest" );
      // The first element of the listing is the schema's map, holding the three lists checked
      // below.
      Map schema = (Map) ( (Object[]) call( "GetTables", connection.Id ) )[ 0 ];
      assertEquals( vendor[ 1 ], schema.get( "SchemaName" ) );
      assertEquals( vendor[ 2 ], names( schema.get( "TableInfoList" ) ) );
      assertEquals( vendor[ 3 ], names( schema.get( "ViewInfoList" ) ) );
      assertEquals( vendor[ 4 ], names( schema.get( "StoredProceduresList" ) ) );

      // Arguments are the connection id, schema and table; the fixture customer table has two
      // rows, and the second is named y.
      Object[] rows = (Object[]) call( "GetData", connection.Id, vendor[ 1 ], "customer" );
      assertEquals( 2, rows.length );
      assertEquals( "y", ( (Map) rows[ 1 ] ).get( "name" ) );

      // The last argument is the kind of object, 0 for a table; orders points to customer through
      // customer_id, so its first relation is of type Parent.
      TableMeta orders = (TableMeta) call( "GetTableMeta", connection.Id, vendor[ 1 ], "orders", 0 );
      assertEquals( "id", orders.Columns.get( 0 ).name );
      assertEquals( "PRIMARY", orders.Columns.get( 0 ).keyType );
      assertEquals( "Parent", orders.Relations.get( 0 ).Type );
      assertEquals( "customer", orders.Relations.get( 0 ).RelatedTableName );
      assertEquals( "customer_id", orders.Relations.get( 0 ).Columns.get( 0 ).ColumnName );
      TableMeta customer = (TableMeta) call( "GetTableMeta", connection.Id, vendor[ 1 ], "customer", 0 );
      assertEquals( 2, customer.Relations.size() );
      assertTrue( "each child (orders, customer_tag) has many rows of a customer", customer.Relations.get( 0 ).IsOneToMany && customer.Relations.get( 1 ).IsOneToMany );

      // The first name in the procedure list (get_customer or f_add) is asked for with kind 2, and
      // two columns are expected.
      TableMeta procedure = (TableMeta) call( "GetTableMeta", connection.Id, vendor[ 1 ], vendor[ 4 ].toString().split( "," )[ 0 ], 2 );
      assertEquals( 2, procedure.Columns.size() );

      // After removal the connection's id must be missing from every entry GetConnections returns.
      call( "RemoveConnection", connection.Id );
      for( Object remaining : (Object[]) call( "GetConnections" ) )
        assertFalse( connection.Id.equals( ( (DatabaseConnectionInfo) remaining ).Id ) );
    }
  }

  /**
   * On PostgreSQL, the data of a table comes from the table's own schema, not from a table of the
   * same name on the search path.
   */
  @Test
  public void postgresqlDataComesFromTheTablesSchema() throws Exception
  {
    // A direct JDBC connection, used to make and drop the extra schema outside the service.
    Connection db = DriverManager.getConnection( "jdbc:postgresql://127.0.0.1:5432/wdmtest", "wdm", "wdmpw" );
    DatabaseConnectionInfo connection = (DatabaseConnectionInfo) call( "CreateDatabaseConnection", server( 3, 5432 ), "wdmtest" );

    try
    {
      // public also holds a customer table, with two rows, so getting exactly one row named z
      // shows the rows came from sales.
      db.createStatement().execute( "CREATE SCHEMA sales; CREATE TABLE sales.customer (name varchar(50)); INSERT INTO sales.customer VALUES ('z')" );
      Object[] rows = (Object[]) call( "GetData", connection.Id, "sales", "customer" );
      assertEquals( 1, rows.length );
      assertEquals( "z", ( (Map) rows[ 0 ] ).get( "name" ) );
    }
    finally
    {
      // Runs even if an assertion fails, so the sales schema and its table don't outlast the test;
      // CASCADE drops the table with the schema.
      db.createStatement().execute( "DROP SCHEMA IF EXISTS sales CASCADE" );
      db.close();
      call( "RemoveConnection", connection.Id );
    }
  }

  /**
   * A connection to the fixture on the server and a model made (FindOrCreateModel) and set up with
   * the name; the connection.
   */
  private static DatabaseConnectionInfo createModel( String name, ServerConnectionInfo server ) throws Exception
  {
    DatabaseConnectionInfo connection = (DatabaseConnectionInfo) call( "CreateDatabaseConnection", server, "wdmtest" );
    // FindOrCreateModel makes the model if it is missing; SaveDataModel then sets its namespaces
    // and languages, which the settings and generated code use.
    call( "FindOrCreateModel", name );
    UserDataModel model = new UserDataModel();
    model.Name = name;
    model.ServerNamespace = name + ".server";
    model.ClientNamespace = name + ".client";
    model.ServerLanguage = "java";
    model.ClientLanguage = "actionscript";
    call( "SaveDataModel", model, false );
    return connection;
  }

  /**
   * A model is created, set up, given tables (one at a time and as a range), listed, changed
   * and removed; every step is kept in the settings file.
   */
  @Test
  public void modelsAreKeptInTheSettings() throws Exception
  {
    DatabaseConnectionInfo connection = createModel( "shop", server( 0, 3306 ) );
    // A second model of the same name is refused with this text.
    assertEquals( "Data model with name 'shop' already exists", fault( "CreateDataModel", "shop" ) );

    // The last argument is the object kind, 0 for a table (deployModel passes 1 for a view); the
    // class gets the name Orders, and its relation through customer_id gets the alias
    // RelatedCustomer.
    UserClassInfo orders = (UserClassInfo) call( "AddTableToDataModel", "shop", "wdmtest", "orders", connection.Id, 0 );
    assertEquals( "Orders", orders.Name );
    assertEquals( "RelatedCustomer", orders.Relations.get( 0 ).Alias );
    // Generate fails while customer, which orders refers to, is not in the model; the text,
    // including its double space and newline, is compared exactly.
    assertEquals( "Table \"wdmtest.customer\"  referenced by table \"wdmtest.orders\" is missing\n", fault( "Generate", "shop", "http://localhost:8080/welmeto/welmeto.wo", "localhost", 8080 ) );
    // Tables added as a range are appended after those already there, giving the order checked
    // next.
    call( "AddTableRangeToDataModel", "shop", new Object[]{ new UserTableInfo( "wdmtest", "customer", 0, connection.Id ), new UserTableInfo( "wdmtest", "tag", 0, connection.Id ) } );
    assertEquals( "orders,customer,tag", names( call( "GetDataModelTables", "shop" ) ) );
    // A connection that a model still uses can't be removed; the fault names the model.
    assertTrue( fault( "RemoveConnection", connection.Id ).contains( "used in \"shop\" Model" ) );

    orders.Name = "Order";
    call( "UpdateUserClass", "shop", orders );
    call( "RemoveDataModelTable", "shop", "wdmtest", "tag", connection.Id );
    String settings = app.read( "WEB-INF/datamanagement/settings.xml" );
    // The file must show the saved namespace, the new alias and no entry for tag on this
    // connection, so each change was written to disk.
    assertTrue( settings, settings.contains( "servernamespace=\"shop.server\"" ) && settings.contains( "alias=\"Order\"" ) && !settings.contains( "name=\"tag\" schema=\"wdmtest\" connection=\"" + connection.Id ) );

    // "SHOP" finds the model saved as "shop", so names are matched without regard to case.
    UserDataModel kept = (UserDataModel) call( "getModel", "SHOP" );
    assertEquals( "orders,customer", names( kept.Tables.toArray() ) );
    assertEquals( "actionscript", kept.ClientLanguage );

    call( "RemoveModel", "shop" );
    assertNull( call( "getModel", "shop" ) );
    // Once the model is gone, nothing uses the connection, and it can be removed.
    call( "RemoveConnection", connection.Id );
  }

  /**
   * A settings file that can't be read is reported, not replaced by the part read before the error.
   */
  @Test
  public void unreadableSettingsAreLeftAsTheyAre() throws Exception
  {
    // The settings are cached in a static field; its value is kept so the finally block can put it
    // back for the other tests.
    Field cache = UserSettings.class.getDeclaredField( "cachedSettings" );
    cache.setAccessible( true );
    Object cached = cache.get( null );
    // Opens elements that are never closed, so parsing the file fails partway through.
    String cut = "<settings><datamodels><datamodel name=\"kept\" servernamespace=\"kept.server\">";
    app.write( "WEB-INF/datamanagement/settings.xml", cut );
    // Clearing the cache makes the next call read the file instead of the cached settings.
    cache.set( null, null );

    try
    {
      assertTrue( fault( "CreateDataModel", "lost" ).contains( "settings.xml" ) );
      // The failed call must not have saved the part it read before the error; the file still
      // holds exactly the cut text.
      assertEquals( cut, app.read( "WEB-INF/datamanagement/settings.xml" ) );
    }
    finally
    {
      // Puts back a readable settings file and the saved cache, so later tests start from the
      // state they had.
      app.write( "WEB-INF/datamanagement/settings.xml", "<settings/>" );
      cache.set( null, cached );
    }
  }

  /**
   * Holds the line count from generating the store model; 0 means it has not been built yet.
   */
  private static int storeLines;

  /**
   * The model "store" of the MariaDB fixture's tables with a primary key and view, generated,
   * built and deployed once.
   */
  private static synchronized int store() throws Exception
  {
    // synchronized together with this check makes every caller after the first get the stored
    // count without generating again.
    if( storeLines != 0 )
      return storeLines;

    // The assignment yields its value, so the first call both stores and returns the count.
    return storeLines = deployModel( "store", server( 0, 3306 ), "wdmtest", "v_customer" );
  }

  /**
   * A model of the name of the fixture's tables with a primary key in the schema on the server, and
   * of the view if one is given, generated, built and deployed; the lines generated.
   */
  private static int deployModel( String name, ServerConnectionInfo server, String schema, String view ) throws Exception
  {
    DatabaseConnectionInfo connection = createModel( name, server );
    List<UserTableInfo> tables = new ArrayList<UserTableInfo>();

    // Only the fixture tables with a primary key are added; empty_t is left out.
    for( String table : new String[]{ "customer", "orders", "tag", "customer_tag" } )
      tables.add( new UserTableInfo( schema, table, 0, connection.Id ) );

    // A view is added with kind 1.
    if( view != null )
      tables.add( new UserTableInfo( schema, view, 1, connection.Id ) );

    call( "AddTableRangeToDataModel", name, tables.toArray() );
    // Generate returns the number of lines it wrote; Deploy then builds the code into
    // WEB-INF/lib/<name>.jar, which the tests load from.
    int lines = ( (Number) call( "Generate", name, "http://localhost:8080/welmeto/welmeto.wo", "localhost", 8080 ) ).intValue();
    call( "Deploy", name );
    return lines;
  }

  /**
   * Code is generated for a model, built into its jar and deployed.
   */
  @Test
  public void modelCodeIsGeneratedBuiltAndDeployed() throws Exception
  {
    assertTrue( store() > 0 );

    // The generated sources are zipped into the model's output folder: server code, client code
    // and support files.
    ZipFile zip = new ZipFile( new File( app.folder, "weborbassets/wdm/output/store.zip" ) );
    assertNotNull( zip.getEntry( "server/java/store/server/CustomerDataMapper.java" ) );
    assertNotNull( zip.getEntry( "client/store/client/Customer.as" ) );
    assertNotNull( zip.getEntry( "support/dbschema.xsd" ) );
    zip.close();

    JarFile jar = new JarFile( new File( app.folder, "WEB-INF/lib/store.jar" ) );
    assertNotNull( jar.getEntry( "store/server/Customer.class" ) );
    assertNotNull( jar.getEntry( "store/server/WdmtestDb.class" ) );
    jar.close();

    // The deployed config file holds the JDBC URL of the server the model was made on.
    String config = app.read( "WEB-INF/lib/store.server.config" );
    assertTrue( config, config.contains( "<add connectionString=\"jdbc:mysql://127.0.0.1:3306/wdmtest?" ) );

    UserDataModel model = (UserDataModel) call( "getModel", "store" );
    assertTrue( model.IsGenerated );
    // The build number is 1 because store generates and deploys the model only once in the whole
    // run.
    assertEquals( 1, model.Build );
  }

  private static Object get( Object object, String field ) throws Exception
  {
    // The jar's classes are loaded at run time, so their public fields are read by reflection.
    return object.getClass().getField( field ).get( object );
  }

  private static DomainObject make( ClassLoader jar, String type, String field, Object value ) throws Exception
  {
    // Makes an instance of a generated class in the store.server package and sets one public
    // field.
    DomainObject object = (DomainObject) jar.loadClass( "store.server." + type ).newInstance();
    object.getClass().getField( field ).set( object, value );
    return object;
  }

  /**
   * One step of a unit of work for Database.commit: its sequence number, the record, and the
   * IDataMapper operation.
   */
  private static Hashtable<?, ?> change( int sequence, DomainObject object, int operation )
  {
    Hashtable<String, Object> change = new Hashtable<String, Object>();
    change.put( "sequence", sequence );
    change.put( "activeRecord", object );
    change.put( "operation", operation );
    return change;
  }

  /**
   * The generated mappers query the database (sorted, first and last, dynamic finders, with
   * relations) and change it (create, save, remove, and a unit of work in one transaction).
   */
  @Test
  public void generatedMappersQueryAndChangeTheDatabase() throws Throwable
  {
    store();
    // The class loader's parent is the test's own loader, so DataMapper and DomainObject come from
    // the same classes and the casts below succeed.
    ClassLoader jar = new URLClassLoader( new URL[]{ new File( app.folder, "WEB-INF/lib/store.jar" ).toURI().toURL() }, getClass().getClassLoader() );
    DataMapper customers = (DataMapper) jar.loadClass( "store.server.CustomerDataMapper" ).newInstance();
    DataMapper orders = (DataMapper) jar.loadClass( "store.server.OrdersDataMapper" ).newInstance();

    DomainObject z = make( jar, "Customer", "Name", "z" );
    customers.create( z );
    // create has filled in z's Id, so the order refers to the new customer.
    DomainObject order = orders.create( make( jar, "Orders", "Customer_id", get( z, "Id" ) ) );

    try
    {
      Hashtable options = new Hashtable();
      // Sorting by name descending puts the new z before the fixture's y and x.
      options.put( "Sort", Arrays.asList( "Name:desc" ) );
      options.put( "LoadRelations", new String[]{ "RelatedOrders" } );
      List all = (List) customers.findAll( options ).Result;
      assertEquals( "z,y,x", get( all.get( 0 ), "Name" ) + "," + get( all.get( 1 ), "Name" ) + "," + get( all.get( 2 ), "Name" ) );
      assertEquals( get( order, "Id" ), get( ( (List) get( all.get( 0 ), "RelatedOrders" ) ).get( 0 ), "Id" ) );
      // findFirst and findLast give x and z, the fixture's first customer and the one just
      // created.
      assertEquals( "x", get( customers.findFirst(), "Name" ) );
      assertEquals( "z", get( customers.findLast(), "Name" ) );

      // The new name holds a quote, and the save and the finder below must handle it.
      z.getClass().getField( "Name" ).set( z, "z'2" );
      customers.save( z );
      List found = (List) customers.findDynamic( "findByName", new ArrayList( Arrays.asList( "z'2" ) ), null ).Result;
      assertEquals( get( z, "Id" ), get( found.get( 0 ), "Id" ) );
      // contains matches on the column name, name, against the object's changed value.
      assertTrue( z.contains( new Hashtable( Collections.singletonMap( "name", "z'2" ) ) ) );

      options = new Hashtable( Collections.singletonMap( "LoadRelations", new String[]{ "RelatedCustomer" } ) );
      assertEquals( "z'2", get( get( ( (List) orders.findAll( options ).Result ).get( 0 ), "RelatedCustomer" ), "Name" ) );
    }
    finally
    {
      orders.remove( order );
      customers.remove( z );
    }

    // Both rows are removed in the finally block, so only the two fixture customers are left.
    assertEquals( 2, ( (List) customers.findAll( null ).Result ).size() );

    Database database = (Database) jar.loadClass( "store.server.WdmtestDb" ).newInstance();
    DomainObject tag = make( jar, "Tag", "Id", 7 );
    // Listed with the remove before the create; commit is expected to go by sequence, creating tag
    // 7 and then removing it, which returns two results and leaves the table empty.
    List<Hashtable<?, ?>> work = new ArrayList<Hashtable<?, ?>>( Arrays.asList( change( 2, tag, IDataMapper.OPERATION_REMOVE ), change( 1, tag, IDataMapper.OPERATION_CREATE ) ) );
    assertEquals( 2, database.commit( work ).size() );
    DataMapper tags = (DataMapper) jar.loadClass( "store.server.TagDataMapper" ).newInstance();
    assertEquals( 0, ( (List) tags.findAll( null ).Result ).size() );

    // The second step inserts an order for customer 99, which the fixture doesn't have, so the
    // commit fails; the tag created in step 1 must not be left behind.
    work = new ArrayList<Hashtable<?, ?>>( Arrays.asList( change( 1, tag, IDataMapper.OPERATION_CREATE ), change( 2, make( jar, "Orders", "Customer_id", 99 ), IDataMapper.OPERATION_CREATE ) ) );
    database.commit( work );
    assertEquals( "a failed unit of work leaves nothing", 0, ( (List) tags.findAll( null ).Result ).size() );
  }

  /**
   * On PostgreSQL, a model of its fixture's tables, generated and deployed, creates, finds by a
   * dynamic finder and removes a customer.
   */
  @Test
  public void postgresqlModelChangesItsDatabase() throws Throwable
  {
    // On PostgreSQL the tables live in public, and no view is added.
    assertTrue( deployModel( "pgstore", server( 3, 5432 ), "public", null ) > 0 );
    ClassLoader jar = new URLClassLoader( new URL[]{ new File( app.folder, "WEB-INF/lib/pgstore.jar" ).toURI().toURL() }, getClass().getClassLoader() );
    DataMapper customers = (DataMapper) jar.loadClass( "pgstore.server.CustomerDataMapper" ).newInstance();
    DomainObject p = (DomainObject) jar.loadClass( "pgstore.server.Customer" ).newInstance();
    p.getClass().getField( "Name" ).set( p, "p" );
    customers.create( p );

    try
    {
      List found = (List) customers.findDynamic( "findByName", new ArrayList( Arrays.asList( "p" ) ), null ).Result;
      assertEquals( get( p, "Id" ), get( found.get( 0 ), "Id" ) );
    }
    finally
    {
      customers.remove( p );
    }
  }

  /**
   * Calls the generated class over remoting as the client with the id (the clientid parameter of
   * the request, as the data-management client sends it).
   */
  private static Object callAs( String clientId, String type, String method, Object... args ) throws Exception
  {
    Answer answer = new Answer();
    // The client id goes in the gateway URL as the clientid parameter; Answer collects the result
    // or fault of the call.
    new WelmetoClient( app.gateway() + "?clientid=" + clientId ).invoke( "store.server." + type, method, args, null, null, answer );

    // A fault is rethrown with its message, so a failed remote call fails the test.
    if( answer.fault != null )
      throw new Exception( answer.fault.getMessage() );

    return answer.result;
  }

  /**
   * Of two clients subscribed to DataService with their client ids, one lists the customers
   * (a monitored query) and the other creates and removes one over remoting once the web
   * application has restarted with the model's jar; the first gets both changes on poll, the
   * changer neither.
   */
  @Test
  public void changesReachTheOtherSubscribedClient() throws Exception
  {
    store();
    // Restarting the context loads the store jar that store deployed into WEB-INF/lib.
    app.context.stop();
    app.context.start();
    FlexClient flex = new FlexClient( null, new WelmetoClient( app.gateway() ) );
    // subscribe returns the subscription ids that poll takes below.
    String watcher = flex.subscribe( "B", "DataService" );
    String changer = flex.subscribe( "A", "DataService" );
    // B's findAll is the monitored query that the changes are matched against.
    QueryResult query = (QueryResult) callAs( "B", "CustomerDataMapper", "findAll", (Object) null );
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    ClassLoader jar = new URLClassLoader( new URL[]{ new File( app.folder, "WEB-INF/lib/store.jar" ).toURI().toURL() }, loader );
    // The thread's context class loader is set to the jar's loader while the jar's Customer is
    // made and sent and the answers are read; the finally block restores the old one.
    Thread.currentThread().setContextClassLoader( jar );

    try
    {
      // create returns the stored customer, which is passed straight to remove, so the calls make
      // one create change and one delete change.
      callAs( "A", "CustomerDataMapper", "remove", callAs( "A", "CustomerDataMapper", "create", make( jar, "Customer", "Name", "s" ) ) );
      // Waits for B's subscription to deliver up to two messages.
      List<Object> changes = flex.poll( watcher, "B", 2 );
      assertEquals( 2, changes.size() );
      DataServiceMessage created = (DataServiceMessage) changes.get( 0 );
      assertEquals( DataServiceMessage.OPERATION_CREATE, created.operation );
      assertEquals( "s", get( created.activeRecord, "Name" ) );
      // The created record is reported as matching B's query, by the id the query returned.
      assertEquals( Arrays.asList( query.QueryId ), created.matchQueries );
      assertEquals( DataServiceMessage.OPERATION_DELETE, ( (DataServiceMessage) changes.get( 1 ) ).operation );
      // The client that made the changes gets none of them.
      assertTrue( flex.poll( changer, "A" ).isEmpty() );
    }
    finally
    {
      Thread.currentThread().setContextClassLoader( loader );
      flex.disconnect();
    }
  }
}
