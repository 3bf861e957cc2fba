/*
 * Configures and runs code generation for a project. Public fields hold project settings, along
 * with inspectors and database connections keyed by name. generate picks the stylesheet for
 * clientLanguage under the wdm folder. It hands the model file and an XsltExtention, which wraps
 * this object and the name mapper, to the inherited transform.
 */
package welmeto.data.management.codegen;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import welmeto.data.inspector.IInspector;
import welmeto.util.codegen.CodeItem;

public class WDMCodegen extends Codegenerator
{
  // project model
  public String serverNamespace = "";

  // project model
  public String serverFileName = "";
  public String serverLanguage = "java";
  public String clientLanguage = "";

  // common stuff
  public String clientNamespace = "";
  public String projectName = "";

  // project wizard
  public boolean generateTestDrive = false;
  public boolean generateUnitTests = false;

  public boolean generateEmptyClass = true;

  public Hashtable<String, IInspector> inspectors = new Hashtable<String, IInspector>();
  public Hashtable<String, CodegenDatabaseInfo> databases = new Hashtable<String, CodegenDatabaseInfo>();
  // client language -> xslt file name
  private static final HashMap<String, String> xsltMappings = new HashMap<String, String>();
  static
  {
    xsltMappings.put( "actionscript", "codegen.xslt" );
    xsltMappings.put( "javascript", "js-client-codegen.xslt" );
  }

  public WDMCodegen()
  {
  }

  public void addMessage( String message )
  {
  }

  public CodeItem generate( String xsdFilePath, INameMapper map ) throws Throwable
  {
    // clientLanguage starts empty and must be actionscript or javascript before this call;
    // otherwise the lookup yields null and the path ends in null.
    return generate( xsdFilePath, getPath( "wdm" + File.separator + xsltMappings.get( clientLanguage ) ), new XsltExtention( this, map ) );
  }

  /**
   * Returns true if particular db server used for at least one connection
   *
   * @param database database server type
   */
  public boolean isDBServerUsed( String database )
  {
    // Compares against the lowercase names CodegenDatabaseInfo produces, such as mysql, and stops
    // at the first match.
    CodegenDatabaseInfo dbInfo;
    Enumeration<CodegenDatabaseInfo> en = databases.elements();
    while( en.hasMoreElements() )
    {
      dbInfo = en.nextElement();
      if( dbInfo.serverType.equals( database ) )
        return true;
    }

    return false;
  }
}
