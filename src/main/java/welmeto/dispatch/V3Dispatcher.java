/*
 * Handles messages flagged as V3 requests by adapting each body's first element to a V3Message,
 * executing it, and storing the reply as that body's response.
 */
package welmeto.dispatch;

import welmeto.message.Message;
import welmeto.reader.NamedObject;
import welmeto.util.ThreadContext;
import welmeto.v3types.V3Message;

/**
The class implements support of V3 AMF - Action Message Format.
*/
public class V3Dispatcher implements IDispatcher
{
  private String Name = "V3 Dispatcher";

  public String getName()
  {
    return Name;
  }

  public boolean dispatch( Message message )
  {
    if( !message.isV3Request() )
      return false;

    // Recorded in the thread's context before any body runs, so code called from execute can tell
    // it is serving a V3 request; the flag stays set even if a later body makes dispatch return
    // false.
    ThreadContext.getProperties().put( "v3_request", true );
    
    for (int messageIndex = 0; messageIndex < message.getBodyCount(); messageIndex++) {
      message.setCurrentBody( messageIndex );

      Object array[] = (Object[]) message.getRequestBodyData();
      if (!(((array[ 0 ] instanceof NamedObject)) &&
            ((NamedObject) (array[ 0 ])).canAdaptTo( V3Message.class )))
      {
        // Returning false here leaves the responses of earlier bodies in place while the later
        // dispatchers get the message.
        return false;
      }

      NamedObject namedObject = (NamedObject) array[ 0 ];
      V3Message v3message = (V3Message) namedObject.defaultAdapt();

      v3message = v3message.execute( message );

      message.setResponseBodyData( v3message );

      if( v3message.isError() )
        message.setResponseURI( "/onStatus" );
      else
        message.setResponseURI( "/onResult" );
    }

    return true;
  }
}
