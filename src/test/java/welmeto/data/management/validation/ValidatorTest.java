package welmeto.data.management.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.util.IO;
import org.junit.Test;

import welmeto.management.datamanagement.DataManagementService;
import welmeto.management.datamanagement.DatabaseConnectionInfo;
import welmeto.management.datamanagement.ServerConnectionInfo;
import welmeto.management.datamanagement.ServerType;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.util.Paths;

public class ValidatorTest
{
  /**
   * A model of the MariaDB test database with a table that has no primary key and one that
   * refers to a table the model leaves out.
   */
  @Test
  public void missingKeysAndRelatedTablesAreReported() throws Exception
  {
    // Paths is static, so the previous path is kept for the finally block; whatever the service
    // saves under the WelmeTo path lands in a folder the test deletes.
    File welmeto = Files.createTempDirectory( "wdm-validate" ).toFile();
    String before = Paths.getWelmeToPath();
    Paths.setWelmeToPath( welmeto.getAbsolutePath() );
    DataManagementService service = new DataManagementService();
    ServerConnectionInfo server = new ServerConnectionInfo();
    server.Type = new ServerType( 0 );
    server.HostName = "127.0.0.1";
    server.Port = 3306;
    server.UserName = "wdm";
    server.Password = "wdmpw";
    DatabaseConnectionInfo connection = service.CreateDatabaseConnection( server, "wdmtest" );

    try
    {
      UserDataModel model = service.CreateDataModel( "checked" );
      service.AddTableToDataModel( "checked", "wdmtest", "orders", connection.Id, 0 );
      service.AddTableToDataModel( "checked", "wdmtest", "empty_t", connection.Id, 0 );
      // v_customer is added with 1 rather than 0 as the last argument, yet the expected errors
      // still report the customer table as missing.
      service.AddTableToDataModel( "checked", "wdmtest", "v_customer", connection.Id, 1 );

      Validator validator = new Validator( model, connection.Id );
      validator.validate();
      assertFalse( validator.isModelValid() );
      // Errors come as one string, each ending in a newline, in this order; the double space after
      // the first table name is part of the expected text.
      assertEquals( "Table \"wdmtest.customer\"  referenced by table \"wdmtest.orders\" is missing\n"
                    + "Table \"wdmtest.empty_t\" does not have the primary key\n", validator.getErrors() );
    }
    finally
    {
      // Model and connection are removed while the temporary path is still set, and only then is
      // the old path restored.
      service.RemoveModel( "checked" );
      service.RemoveConnection( connection.Id );
      Paths.setWelmeToPath( before );
      IO.delete( welmeto );
    }
  }

  @Test
  public void namesAreCorrectedIntoIdentifiers()
  {
    NameValidator validator = new NameValidator();
    // Disallowed characters become underscores: the hyphen and the space in "order-items 2" give
    // "order_items_2".
    assertEquals( "order_items_2", validator.validateCharsInName( "order-items 2", " class name" ) );
    // A name that starts with a digit gets an underscore in front.
    assertEquals( "_2nd", validator.validateCharsInName( "2nd", " field name" ) );
    // For a name space the dot is kept, while the space still becomes an underscore.
    assertEquals( "my.name_space", validator.validateCharsInName( "my.name space", " server name space" ) );
  }
}
