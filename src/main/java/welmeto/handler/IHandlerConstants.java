/*
 * Shared log and message strings; implementing the interface, as HibernateHandler does, puts every
 * name in scope without qualification. The strings fall into EJB handler messages, handler
 * registration and dispatch messages, and web service handler messages. A few hold method names
 * rather than text. Many end or begin with a space so that a value can be concatenated directly
 * after or before them.
 */
package welmeto.handler;

/**
 * static strings
 */
public interface IHandlerConstants
{
  /**
   * Ends with a space so the name that follows can be appended directly.
   */
  String FOUND_HOME_OBJECT = "Found home object ";
  /**
   * CREATE, together with REMOVE and GETEJBMETADATA further down, holds an EJB method name rather
   * than message text.
   */
  String CREATE = "create";
  String UNABLE_LOCATE_EJB_CREATE = "unable to locate EJB 'create' method on home interface. ";
  String EJB_OBJECT_CREATED = "EJB object created, placing into the session as ";
  String THIS_CREATE_REQUEST = "This is a 'create' request, returning EJB reference";
  String PROCESSING_SERVICE_INSPECTION = "Processing service inspection in EJB object handler";
  String UNABLE_FIND_OBJECT_JNDI = "Unable to find object in the JNDI directory";
  String CONSTRUCTING_INSTANCE_EJB = "Constructing an instance of EJB";
  String UNABLE_LOCATE_EJB = "unable to locate EJB 'create' method on home interface.";
  String UNABLE_INSPECT_EJB = "unable to inspect EJB object. Cannot access standard EJB methods.";
  String EXCEPTION_INVOKING_EJB = "exception while invoking an EJB method.";
  String EJB_OBJECT_SUCCESSFULLY_CONSTRUCTED= "EJB Object has been successfully constructed. Inspecting EJBObject class";
  String EJB_HANDLER = "EJB Handler";
  String LOOKING_HOME_INTERFACE = "looking home interface bound to ";
  String GETEJBMETADATA = "getEJBMetaData";
  String REMOVE = "remove";
  String EJB_OBJECT_NOT_FOUND_HTTP_SESSION = "EJB object is not found in the HTTP session. This must be the first invocation.";
  String RETRIEVING_EJB_OBJECT = "Retrieving EJB object from the HTTP session";
  String PROCESSING_SERVICE_INVOCATION = "Processing service invocation in EJB object handler";
  /**
   * Trailing spaces in this group leave room for a handler name or service name appended after the
   * text.
   */
  String REGISTERING_INSPECTION_HANDLER = "Registering inspection handler - ";
  String INVALID_HANDLER_CANT_BE_NULL = "Invalid handler, handler cannot be null";
  String HANDLER_ARGUMENT_BE_NULL = "handler argument cannot be null";
  String REGISTERING_INVOCATION_HANDLER = "Registering invocation handler - ";
  String PROCESSING_INVOCATION_REQUEST_FOR = "Processing invocation request for ";
  /**
   * Begins and ends with spaces so it sits between a preceding value and the method name that
   * follows.
   */
  String SPACE_METHODNAME = " method name ";
  String METHODS_ARGUMENT_DASH = "Method argument - ";
  String NONE_HANDLERS_HANDLE_METH_INVOCATION = "None of the handlers were able to handle method invocation on the service ";
  String DELEGATING_INVOCATION_HANDLER = "Delegating invocation to handler ";
  String EXCEPTION_THROWN_FROM_INV_HANDLER = "exception thrown from invocation handler - ";
  /**
   * HANDLER_SUCCESSFULLY_INVOKED and ON_THE_SERVICE are framed by spaces so that handler, method
   * and service names can be interleaved between them.
   */
  String HANDLER_SUCCESSFULLY_INVOKED = " handler successfully invoked method ";
  String ON_THE_SERVICE = " on the service ";
  String PROCESSING_INSPECTION_REQUEST_FOR = "Processing inspection request for ";
  /**
   * Unlike the other messages, this one is worded for a client and points to the server log for
   * details.
   */
  String UNAUTHORIZED_ACCESS_RESOURCE = "unauthorized access to the resource. check server log for details or contact system administrator";
  String DELEGATING_INSPECTION_HANDLER = "Delegating inspection of to handler ";
  String EXCEPTION_THROWN_INSPECTOR = "exception thrown from inspector";
  /**
   * Pairs with SPACE_MS below, with an elapsed time in milliseconds placed between the two
   * strings.
   */
  String PROCESSED_INSPECTION_REQUEST = "Processed inspection request in ";
  String SPACE_MS = " ms";
  String HANDLER_SUCCESSFULLY_INSPECTED_SERVICE =" handler successfully inspected the service ";
  String NONE_HANDLERS_ABLE_INSPECT_SERVICE = "None of the handlers were able to inspect the service ";
  /**
   * Messages from here to the end describe web service handling, from invocation through WSDL
   * inspection.
   */
  String PROCESSING_INVOCATION_REQUEST_WSH = "Processing invocation request in web service handler";
  String INVOKING_AGAINST_SERVICE_WSDL = "Invoking against service with WSDL at ";
  String METHOD_NAME ="Method name ";
  /**
   * Starts with "()" so that it can follow a bare method name directly, with the argument count
   * appended after it.
   */
  String PARENTHESIS_ARGUMENT_COUNT = "()  argument count ";
  String SUCCESSFULLY_BOUND_WSDL_DOCUMENT_CREATED_WSP = "Successfully bound to the WSDL document and created web service proxy";
  String RECIEVED_WEB_SERVICE_INVOCATION_RESPONSE = "Received web service invocation response ";
  String ERROR_INVOKING_METHOD_WEB_SERVICE = "Error while invoking a method on web service";
  String PROCESSING_INSPECTION_REQUEST_WSH ="Processing inspection request in web service handler";
  String INSPECTING_WSDL_DOCUMENT ="Inspecting WSDL document at ";
  String ERROR_INSPECTING_WSDL = "Error while inspecting WSDL ";
  String UNABLE_INSPECT_WSDL_EXCEPTION = "Unable to inspect WSDL due to exception";
  String WSH_UNABLE_PERFORM_INSPECTION = "Web service handler is unable to perform inspection. Target is not a web service";
  /**
   * WEB_SERVICE_HANDLER and WEBSERVICE_HANDLER hold two different strings, so the spelling of the
   * name chosen affects the text produced.
   */
  String WEB_SERVICE_HANDLER = "Web Service Handler";
  String UNABLE_FIND_METHOD = "unable to find method ";
  String NO_SOAP_BINDINGS_FOUND_WSDL = "no SOAP bindings found in WSDL";
  String UNABLE_RESOLVE_AMBIGUITY = "unable to resolve ambiguity - arguments do not match formal parameter types";
  String WEBSERVICE_HANDLER = "WebService Handler";
}
