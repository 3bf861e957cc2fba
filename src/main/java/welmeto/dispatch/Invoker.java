/*
 * Runs the method calls requested by each body of a message. For every body, dispatch splits the
 * request URI at its last dot into a service name and a method name, and wraps a single argument
 * into an array. It passes them to handleInvoke, which checks security and asks the configured
 * handlers to invoke the method. Results go to /onResult; any Exception is logged and sent as the
 * response body to /onStatus, and dispatch then returns true.
 */
package welmeto.dispatch;

import welmeto.config.ORBServerConfig;
import welmeto.exceptions.ServiceException;
import welmeto.message.Message;
import welmeto.registry.ServiceRegistry;
import welmeto.security.ISecuredResource;
import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 The dispatcher is responsible for method invocations.
 The request comes from user with the following properties:
 URI, the name of the method and class name, arguments.
 Dispatcher find out object identifier by name and call necessary method using
 Java Reflection or any other object call mechanism.
 */
public class Invoker implements IDispatcher, ILoggingConstants, ISecuredResource, IDispatchConstants
{

  public boolean dispatch( Message message )
  {
    for( int messageIndex = 0; messageIndex < message.getBodyCount(); messageIndex++ )
    {
      message.setCurrentBody( messageIndex );

      String requestURI = message.getRequestURI();
      String targetObject = requestURI.substring( 0, requestURI.lastIndexOf( '.' ) );
      // Example: URI svc.Echo.say gives targetObject svc.Echo and function say. A URI with no dot
      // throws before the try block, so that exception leaves dispatch instead of becoming an
      // error response.
      String function = requestURI.substring( targetObject.length() + 1 );
      targetObject = ServiceRegistry.getMapping( targetObject );

      Object argument = message.getRequestBodyData();

      // Handlers always receive an Object array, so a single non-array argument such as a String
      // becomes a one-element array; a null body fails on getClass.
      if( !argument.getClass().isArray() )
      {
        Object newargument[] = new Object[ 1 ];
        newargument[ 0 ] = argument;
        argument = newargument;
      }

      // The duration covers both success and failure, because it is logged in finally.
      long start = System.currentTimeMillis();

      try {
        Object returnValue = handleInvoke( message, targetObject, function, (Object[]) argument );
        message.setResponseBodyData( returnValue );
        message.setResponseURI( "/onResult" );
      }
      catch( Exception e )
      {
        if (Log.isLogging( ERROR ))
          Log.log( ERROR, "error dispatching invocation request", e );

        sendInvocationError( message, e );
      }
      finally
      {
        long duration = System.currentTimeMillis() - start;
        if (Log.isLogging( INSTR ))
          Log.log( INSTR, "Processed invocation request in " + duration + " ms" );

      }
    }

    return true;
  }

  private void sendInvocationError( Message message, Exception e ) {
    message.setResponseBodyData( e );
    message.setResponseURI( "/onStatus" );
  }

  public String getName()
  {
    return SERVICE_INVOKER;
  }

  public String getResourceID()
  {
    return SERVICE_INVOKER;
  }

  public static Object handleInvoke( Message message, String targetObject, String function, Object[] arguments ) throws Exception {
    String originTargetObject = targetObject;
    // handleInvoke maps the name itself, so callers may pass either an alias or a mapped name.
    // Security sees the name as passed, joined to the function by #, for example svc.Echo#say.
    targetObject = ServiceRegistry.getMapping( targetObject );

    ORBServerConfig orbConfig = ORBServerConfig.getORBConfig();

    // Denied access raises a ServiceException with code 401, which dispatch reports on /onStatus.
    if( !orbConfig.getSecurity().canAccess( originTargetObject + "#" + function ) )
      throw new ServiceException( "WelmeTo security has rejected access to method " + originTargetObject +
            "." + function + ". see server log or contact system administrator", 401 );

    Value responseObject = orbConfig.getHandlers().invoke( targetObject, function, arguments );

    if( responseObject != null && !(responseObject.getObject() instanceof Exception) )
      return responseObject.getObject();

    Exception exception;

    // A handler's own exception is rethrown unchanged; a null Value becomes a ServiceException
    // naming the mapped target.
    if( responseObject != null && responseObject.getObject() instanceof Exception )
      exception = (Exception) responseObject.getObject();
    else
      exception = new ServiceException( "None of the handlers were able to invoke the target " +
            "service. The service may not be found:" + targetObject + ". Make sure exceptions " +
            "are logged - check server log for details" );

    throw exception;
  }
}
