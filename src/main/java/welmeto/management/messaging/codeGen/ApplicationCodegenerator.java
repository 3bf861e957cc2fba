package welmeto.management.messaging.codeGen;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welmeto.config.ORBServerConfig;
import welmeto.management.ManagementService;
import welmeto.management.codegen.CodegenFormat;
import welmeto.util.Paths;
import welmeto.util.ThreadContext;
import welmeto.util.codegen.CodeItem;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.util.codegen.CodegeneratorUtil;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The ApplicationCodegenerator class defines the API used to generate Application-related code for different programming
 * languages.
 */
public class ApplicationCodegenerator {

  private CodegeneratorUtil codeGen;

  private final int TUNNEL_FEATURE_ID = 5;

  /**
   * Initialises codegeneration utility.
   */
  public ApplicationCodegenerator()
  {
    codeGen = new CodegeneratorUtil();
  }

  /**
   * Returns a fully-qualified path to a file that is used for code generation by its name.
   *
   * @param fileName fileName The name of the file which is being used for code gen.
   * @return <code>String</code> a fully-qualified path to a file that is used for code generation from its name.
   */
  public static String getFilePath( String fileName )
  {
    // Resolves under the messagingApplications codegen folder, e.g. "x.xsl" becomes
    // <welmetoPath>/weborbassets/codegen/messagingApplications/x.xsl with the platform separator.
    return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "codegen" + File.separator + "messagingApplications" + File.separator + fileName;
  }

  /**
   * Returns a file type which is used to generate code.
   *
   * @param type type The format type id which is used for code generation.
   * @return <code>CodegenFormat</code> appropriate format.
   * @throws RuntimeException if there is no format provided
   */
  public static CodegenFormat getFormat( int type ) throws RuntimeException
  {
    // Only messaging application formats are searched; an unknown id fails fast instead of
    // returning null.
    CodegenFormat format = ORBServerConfig.getORBConfig().getCodegenConfig().getMessagingApplicationFormat( type );

    if( format == null )
      throw new RuntimeException( "Config file has no messaging application codegen format with id " + type + "." );

    return format;
  }

  /**
   * Generates a code for the application with <code>applicationId</code>, formated to the programming language
   * represented by <code>formatId</code>.
   *
   * @param applicationId name of the application for which the code has to be generated
   * @param formatId      ID of the desired format of the resulting code.
   * @return CodegeneratorResult object containing informaton about some possible errors during codegeneration and the
   * resulting code itself
   */
  public CodegeneratorResult generate( String applicationId, int formatId, int[] selectedFeatureIds ) throws welmeto.exceptions.ServiceException
  {
    String xsltPath = getFilePath( getFormat( formatId ).getXslt() );
    return generate( applicationId, xsltPath, selectedFeatureIds );
  }

  /**
   * Builds a "data" XML document and transforms it with the XSLT at xsltPath. Sorts
   * selectedFeatureIds in place, so the caller's array is reordered. A null array throws before
   * any code is generated.
   */
  public CodegeneratorResult generate(String applicationId, String xsltPath, int[] selectedFeatureIds) throws welmeto.exceptions.ServiceException
  {
    CodegeneratorResult codegeneratorResult = new CodegeneratorResult();

    Document doc;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();

      doc = builder.newDocument();
    }
    catch( ParserConfigurationException exception )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "Unable to create new document", exception );

      throw new welmeto.exceptions.ServiceException( exception );
    }

    // creating root element
    Element root = doc.createElement( "data" );

    // setting application id
    Element applicationIdElement = doc.createElement( "applicationName" );
    applicationIdElement.setTextContent( applicationId );
    root.appendChild( applicationIdElement );

    // setting welmeto URL
    Element welmetoURLElement = doc.createElement( "welmetoURL" );
    welmetoURLElement.setTextContent( ManagementService.getRootURL() );
    root.appendChild( welmetoURLElement );

    try
    {
      // Must run on a thread that has a current HTTP request stored in ThreadContext.
      HttpServletRequest request = ThreadContext.httpRequest.get();

      String webORBURL = request.getRequestURL().toString();
      URL welmetoURLObject = new URL( webORBURL );

      int welmetoPort = welmetoURLObject.getPort();

      // setting welmeto HTTP Port
      Element welmetoHTTPPortElement = doc.createElement( "welmetoHTTPPort" );
      // getPort returns -1 when the request URL has no explicit port; that case is written as
      // "80".
      welmetoHTTPPortElement.setTextContent( welmetoPort == -1 ? "80" : welmetoPort + "" );
      root.appendChild( welmetoHTTPPortElement );
    }
    catch( MalformedURLException e )
    {
      e.printStackTrace();
    }

    //sorting selected feature ids
    Arrays.sort( selectedFeatureIds );

    Element features = doc.createElement( "features" );

    boolean containsTunnel = false;

    //creating feature ids
    for( int featureId : selectedFeatureIds )
    {
      addFeature( doc, features, featureId, true );

      if(featureId == TUNNEL_FEATURE_ID)
        containsTunnel = true;
    }

    //if the tunnel is not included, it is excluded explicitly
    if(!containsTunnel)
      addFeature( doc, features, TUNNEL_FEATURE_ID, false );

    root.appendChild( features );

    //setting welmeto root
    Element welmetoPathElement = doc.createElement( "welmetoPath" );
    welmetoPathElement.setTextContent( Paths.getWelmeToPath() );
    root.appendChild( welmetoPathElement );

    // The root is attached last, after all children have been built.
    doc.appendChild( root );

    try
    {
      CodeItem codeItem = codeGen.generate( doc, new File( xsltPath ) );
      codegeneratorResult.Result = codeItem;
      codegeneratorResult.LineCount = codeItem.getLineCount();
    }
    catch( Throwable throwable )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, "exception during code generation", throwable );

      throw new welmeto.exceptions.ServiceException( throwable );
    }

    codegeneratorResult.DownloadUri = "";
    codegeneratorResult.Info = "";

    return codegeneratorResult;
  }

  /**
   * Appends <feature><id>n</id><included>true|false</included></feature> to the features element.
   */
  private void addFeature( Document doc, Element features, int id, boolean included )
  {
    Element feature = doc.createElement( "feature" );

    Element featureIdNode = doc.createElement( "id" );
    featureIdNode.setTextContent( String.valueOf( id ) );
    Element featureIncludedNode = doc.createElement( "included" );
    featureIncludedNode.setTextContent( Boolean.toString(included).toLowerCase() );

    feature.appendChild( featureIdNode );
    feature.appendChild( featureIncludedNode );

    features.appendChild( feature );
  }
}
