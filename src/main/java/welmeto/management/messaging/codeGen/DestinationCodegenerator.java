package welmeto.management.messaging.codeGen;

import java.io.File;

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
 * The DestinationCodegenerator class defines the API used to generate code for a messaging Destination.
 */
public class DestinationCodegenerator
{
  private CodegeneratorUtil codeGen;

  /**
   * Initialises codegeneration utility.
   */
  public DestinationCodegenerator()
  {
    codeGen = new CodegeneratorUtil();
  }

  /**
   * Returns a fully-qualified path to a file that is used for code generation by its name.
   * @param fileName fileName The name of the file which is being used for code gen.
   * @return <code>String</code> a fully-qualified path to a file that is used for code generation from its name.
   */
  public static String getFilePath( String fileName )
  {
    // Same layout as the application path but under messagingDestinations, e.g.
    // <welmetoPath>/weborbassets/codegen/messagingDestinations/<fileName>.
    return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "codegen" + File.separator + "messagingDestinations" + File.separator + fileName;
  }

  /**
   * Returns a file type which is used to generate code.
   * @param type type The format type id which is used for code generation.
   * @return <code>CodegenFormat</code> appropriate format.
   * @throws RuntimeException if there is no format provided
   */
  public static CodegenFormat getFormat(int type) throws RuntimeException
  {
    // Only messaging destination formats are searched; an unknown id throws.
    CodegenFormat format = ORBServerConfig.getORBConfig().getCodegenConfig().getMessagingDestinationFormat( type );

    if(format == null)
      throw new RuntimeException( "Config file has no codegen format with id "+type+"." );

    return format;
  }

  public CodegeneratorResult generate( MessagingCodeGenRequest request ) throws welmeto.exceptions.ServiceException
  {
    String xsltPath = getFilePath( getFormat( request.formatType ).getXslt() );

    return generate( request.destinationId, request.welmetoURL, xsltPath, request.fullCode );
  }
  /**
   * Generates code for the specified destination, formated to the programming language
   * represented by <code>formatId</code>.
   *
   * @param destinationId ID of the destination for which the code has to be generated
   * @param welmetoURL URL to access welmeto runtime at.
   * @param formatId      ID of the desired format of the resulting code.
   * @return CodegeneratorResult object containing informaton about some possible errors during codegeneration and the
   * resulting code itself
   */
  public CodegeneratorResult generate( String destinationId, String welmetoURL, int formatId, Boolean fullCode ) throws welmeto.exceptions.ServiceException
  {
    String xsltPath = getFilePath( getFormat( formatId ).getXslt() );
    return generate( destinationId, welmetoURL, xsltPath, fullCode );
  }

  /**
   * Document shape is runtime > data. runtime is the document element, and data is attached to it
   * only after all of its children are filled. Requires a current HTTP request on this thread and
   * a non-null fullCode, which is converted with toString.
   */
  public CodegeneratorResult generate( String destinationId, String welmetoURL, String xsltPath, Boolean fullCode ) throws welmeto.exceptions.ServiceException
  {
    CodegeneratorResult codegeneratorResult = new CodegeneratorResult();
    Document doc = null;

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
    }

    //creating runtime element
    Element runtime = doc.createElement( "runtime" );
    // Backslashes become forward slashes here. The welmetoPath element below keeps the platform
    // separator.
    runtime.setAttribute( "path", Paths.getWelmeToPath().replace( "\\", "/" ) );
    runtime.setAttribute( "serverRootURL", ManagementService.getRootURL());
    runtime.setAttribute( "serverName", ThreadContext.getHttpRequest().getServerName() );
    runtime.setAttribute( "serverPort", Integer.toString( ThreadContext.getHttpRequest().getServerPort() ));
    doc.appendChild( runtime );

    // creating root element
    Element root = doc.createElement( "data" );

    // setting destinationId
    Element destinationIdElement = doc.createElement( "destinationId" );
    destinationIdElement.setTextContent( destinationId );
    root.appendChild( destinationIdElement );

    // setting welmeto URL
    Element welmetoURLElement = doc.createElement( "welmetoURL" );
    // The endpoint gets "/welmeto.wo" appended. welmetoRootURL below carries welmetoURL unchanged.
    welmetoURLElement.setTextContent( welmetoURL+"/welmeto.wo" );
    root.appendChild( welmetoURLElement );

    int[] ports = ORBServerConfig.getORBConfig().getWebSocketServerConfig().getPorts();

    if(ports != null && ports.length > 0)
    {
      Element wsElement = doc.createElement( "wsURL" );
      wsElement.setTextContent( "ws://" + ThreadContext.getHttpRequest().getServerName() + ":" + ports [ 0 ] );
      root.appendChild( wsElement );
    }

    // setting welmeto Rooturl
    Element welmetoRootURLElement = doc.createElement( "welmetoRootURL" );
    welmetoRootURLElement.setTextContent( welmetoURL );
    root.appendChild( welmetoRootURLElement );

    //setting welmeto root
    Element welmetoPathElement = doc.createElement( "welmetoPath" );
    welmetoPathElement.setTextContent( Paths.getWelmeToPath() );
    root.appendChild( welmetoPathElement );

    // setting fullCode
    Element fullCodeElement = doc.createElement( "fullCode" );
    fullCodeElement.setTextContent( fullCode.toString() );
    root.appendChild( fullCodeElement );

    runtime.appendChild( root );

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
}
