/*
 * Runs the WDMCodegenTask Ant task in this JVM from a build file written into a new TestWebApp
 * folder; only the folder is used, and the app is stopped at the end. The model target builds a
 * data model from the wdmtest PostgreSQL schema, and running it a second time fails. The code
 * target then writes a zip to out and a jar under weborbassets. Global state is changed on the
 * way: the welmeto path is switched to the folder and restored in finally, and the model is
 * removed there, so later tests see neither.
 */
package welmeto.management.datamanagement.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import welmeto.TestWebApp;
import welmeto.config.ORBServerConfig;
import welmeto.management.datamanagement.DataManagementService;
import welmeto.management.datamanagement.UserDataModel;
import welmeto.util.Paths;

/**
 * The Ant task, run from a build file outside the server, on the PostgreSQL test database.
 */
public class WDMCodegenTaskTest
{
  @Test
  public void modelIsCreatedAndItsCodeGenerated() throws Exception
  {
    TestWebApp app = new TestWebApp();
    File welmeto = app.folder;
    // Saved so the finally block can restore the path other tests use.
    String before = Paths.getWelmeToPath();
    File build = new File( welmeto, "build.xml" );
    // Two targets that are run separately; ${welmeto} is resolved from the project property set
    // below.
    Files.write( build.toPath(), ( "<project>\n"
      + "  <taskdef name='wdmcodegen' classname='" + WDMCodegenTask.class.getName() + "'/>\n"
      + "  <target name='model'><wdmcodegen action='create_model' welmetoPath='${welmeto}' databaseType='postgresql' host='127.0.0.1' schema='wdmtest'\n"
      + "    username='wdm' password='wdmpw' modelName='pgshop' serverNamespace='pgshop' clientNamespace='pgshop.client' serverLanguage='java' clientLanguage='javascript'/></target>\n"
      + "  <target name='code'><wdmcodegen action='generate_code' welmetoPath='${welmeto}' modelName='pgshop' outputPath='${welmeto}/out'/></target>\n"
      + "</project>" ).getBytes( "UTF-8" ) );

    try
    {
      // as in Ant's own JVM, the configuration is the one under welmetoPath
      Paths.setWelmeToPath( welmeto.getAbsolutePath() );
      ORBServerConfig.config( null );

      Project project = new Project();
      project.init();
      project.setProperty( "welmeto", welmeto.getAbsolutePath() );
      ProjectHelper.configureProject( project, build );

      project.executeTarget( "model" );
      UserDataModel model = new DataManagementService().getModel( "pgshop" );
      assertEquals( "javascript", model.ClientLanguage );
      // The model holds one table for each of the 7 tables the test schema gives it.
      assertEquals( 7, model.Tables.size() );

      try
      {
        // A second create under the same name must throw, and its message names the model.
        project.executeTarget( "model" );
        fail();
      }
      catch( BuildException e )
      {
        assertEquals( "Data Model with name pgshop already exists", e.getMessage() );
      }

      // The out folder is made before the code target writes pgshop.zip into it.
      new File( welmeto, "out" ).mkdir();
      project.executeTarget( "code" );
      ZipFile zip = new ZipFile( new File( welmeto, "out/pgshop.zip" ) );
      assertNotNull( zip.getEntry( "server/java/pgshop/CustomerDataMapper.java" ) );
      assertNotNull( zip.getEntry( "client/pgshop.js" ) );
      zip.close();
      // Besides the zip, a jar of the model is built under weborbassets/wdm/output.
      assertTrue( new File( welmeto, "weborbassets/wdm/output/pgshop.jar" ).exists() );
    }
    finally
    {
      // Runs even when an assertion fails, so a left-over model cannot make the next run's first
      // create fail.
      new DataManagementService().RemoveModel( "pgshop" );
      Paths.setWelmeToPath( before );
      app.stop();
    }
  }
}
