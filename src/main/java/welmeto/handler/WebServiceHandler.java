/*
 * Handles web service targets only by returning null: invoke returns null without doing anything,
 * and inspect logs the WSDL location it was given, reports that inspection is not possible and
 * returns null.
 */
package welmeto.handler;

import welmeto.inspection.ServiceDescriptor;
import welmeto.security.ISecuredResource;
import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

class WebServiceHandler implements IInvocationHandler, IInspectionHandler, ILoggingConstants, ISecuredResource, IHandlerConstants
{

    public Value invoke( String targetObject, String function, Object[] arguments ) throws Exception
    {
        return null;
    }
    
   
    public ServiceDescriptor inspect( String targetObject )
    {
        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Processing inspection request in web service handler" );
       
        if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, "Inspecting WSDL document at " + targetObject );

        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Web service handler is unable to perform inspection. Target is not a web service" );

        return null;
    }

    public String getName()
    {
        return "Web Service Handler";
    }

   /**
    * The resource ID is not the same text as getName ('WebService' without a space), so the two
    * cannot be used in place of each other.
    */
   public String getResourceID()
   {
     return "WebService Handler";
   }
}
