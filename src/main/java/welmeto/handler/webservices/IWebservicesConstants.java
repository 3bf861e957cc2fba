/*
 * Shared string constants for the web-service handlers: the handler name, the build file and jar
 * paths copied out of WEB-INF, the class-name suffixes used to find generated classes, Ant
 * property and target names, and log messages.
 */
package welmeto.handler.webservices;

public interface IWebservicesConstants
  {
  String AXIS_WEB_SERVICE_HANDLER = "Axis Web Services Handler";

  String AXISBUILD_XML = "axisbuild.xml";

  /**
   * Suffixes that loadClass matches against the ends of the generated class file names.
   */
  String BINDINGSTUB = "Stub";
  String SERVICELOCATOR = "Locator";

  String WEBINF_CLASSES_AXISBUILD_XML = "/WEB-INF/classes/" + AXISBUILD_XML;
  /**
   * Relative to the Ant directory, so copying them creates a lib subfolder there.
   */
  String LIB_AXIS_JAR = "lib/axis.jar";
  String LIB_SAAJ_API_JAR = "lib/saaj.jar";
  String LIB_JAXRPC_API_JAR = "lib/jaxrpc.jar";


  String COPYING_AXIS_JARS = "copying axis jars";

  String WEBINF_LIB_AXIS_JAR = "/WEB-INF/lib/axis.jar";
  String WEBINF_LIB_SAAJ_API_JAR = "/WEB-INF/lib/saaj.jar";
  String WEBINF_LIB_JAXRPC_API_JAR = "/WEB-INF/lib/jaxrpc.jar";


  String DOT_CLASS = ".class";
  String SLASH = "/";
  String PERIOD = ".";
  String ERROR_LOADING_PARSING_WSDL_DOCUMENT = "error loading or parsing WSDL document at ";

  String NO_SOAP_BINDING_FOUND_WSDL = "no soap binding found in the WSDL";
  String RESULT = "Result";


  String WEBINF_CLASSES = "/WEB-INF/classes";
  String DIRECTORY_ANT_WEB_SERVICES_BUILD = "directory for ant web services build is ";
  String CREATING_TEMPORARY_DIRECTORY = "creating temporary directory";
  String JAVA_IO_TMPDIR = "java.io.tmpdir";
  String USER_DIR = "user.dir";
  String TEMPORARY_DIRECTORY_IS = "temporary directory is ";

  /**
   * Ant property names set by runAntBuild. They must match the properties that the build file
   * reads.
   */
  String WORKDIR = "workdir";
  String ENDPOINT = "endpoint";
  String PACKAGENAME = "packagename";
  String ANTDIR = "antdir";

  String DOUBLE_PERIOD = "..";

  /**
   * Targets that runAntBuild executes in this order, after the default target.
   */
  String LOAD_WSDL = "load-wsdl";
  String RUN_WSDL2JAVA = "run-wsdl2java";
  String COMPILE = "compile";


  }
