/*
 * Answers requests carrying a DescribeService or InspectService header by asking the configured
 * handlers to inspect the service named in the request URI. The part of the URI before its last
 * dot is resolved through ServiceRegistry aliases and passed to inspect. The descriptor, or an
 * exception, becomes the response body on /onResult or /onStatus. Unlike the invoker, it handles
 * only the message's current body and does not loop over the bodies.
 */
package welmeto.dispatch;

import welmeto.config.ORBServerConfig;
import welmeto.exceptions.InspectionException;
import welmeto.inspection.ServiceDescriptor;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.registry.ServiceRegistry;
import welmeto.security.ISecuredResource;
import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
The dispatcher is responsible for user request DescribeService and InspectService.
From list of available inspectors sends the request to find out whether the Java or any other service
specified in the request URI is available.
*/
class Inspector implements IDispatcher, ILoggingConstants, ISecuredResource, IDispatchConstants
{
    public boolean dispatch( Message message )
    {
        if( !isInspectionRequest( message ) )
            return false;

        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Request is recognized as an inspection request. Handling service inspection" );

        String requestURI = message.getRequestURI();
        // Example: URI svc.Echo.describe gives target svc.Echo. A URI without a dot makes
        // lastIndexOf return -1, and substring then throws.
        String targetObject = requestURI.substring( 0, requestURI.lastIndexOf( '.' ) );
        // do aliasing
        targetObject = ServiceRegistry.getMapping( targetObject );

        if( Log.isLogging( DEBUG ) )
        {
            Log.log( DEBUG, "Request URI - " + requestURI );
            Log.log( DEBUG, "Target Service - " + targetObject );
        }

        Value responseObject = ORBServerConfig.getORBConfig().getHandlers().inspect( targetObject );

        // A Value holding an Exception means a handler failed; a null Value means no handler
        // recognized the service.
        if( responseObject != null && !(responseObject.getObject() instanceof Exception) )
        {
            if( Log.isLogging( DEBUG ) )
                Log.log( DEBUG, "Inspection response object is " + responseObject.getObject() );

            ((ServiceDescriptor)responseObject).setAddress( targetObject );

            message.setResponseBodyData( responseObject.getObject() );
            message.setResponseURI( "/onResult" );
        }
        else
        {
            if( Log.isLogging( ERROR ) )
                Log.log( ERROR, "None of the handlers were able to inspect the target service. The service may not be found" );

            // The handler's own exception is reported when there is one; otherwise a new
            // InspectionException names the target.
            Exception exception = responseObject != null ? (Exception) responseObject.getObject() : new InspectionException( targetObject );

            message.setResponseBodyData( exception );
            message.setResponseURI( "/onStatus" );
        }
        return true;
    }

    public String getName()
    {
        return SERVICE_INSPECTOR;
    }

    private boolean isInspectionRequest( Message message ) {
        // DescribeService is checked first. Either header alone is enough, and its content is not
        // examined.
        Header header = message.getHeader( DESCRIBESERVICE );
        
        if( header == null )
          header = message.getHeader( INSPECTSERVICE );

        return header != null;
    }

  /**
   * Returns the same string as getName, as this dispatcher's resource identifier.
   */
  public String getResourceID()
  {
    return SERVICE_INSPECTOR;
  }
}
