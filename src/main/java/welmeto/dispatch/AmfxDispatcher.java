/*
 * Handles requests whose formatter is the AMFX one and whose bodies each carry an object that
 * adapts to a V3 message, executing each such message and storing its reply as that body's
 * response.
 */
package welmeto.dispatch;

import welmeto.message.Message;
import welmeto.reader.NamedObject;
import welmeto.v3types.V3Message;
import welmeto.writer.AMFXFormatter;

/**
The class dispatches AMFX requests carrying V3 messages.
*/
public class AmfxDispatcher implements IDispatcher {
    private String Name = "AmfX Dispatcher";

    public boolean dispatch(Message message) {
        // Requests of other protocols are left for the following dispatchers.
        if (!(message.getFormatter() instanceof AMFXFormatter))
            return false;

        for (int messageIndex = 0; messageIndex < message.getBodyCount(); messageIndex++) {
            message.setCurrentBody(messageIndex);

            // Each body is expected to be an Object array. If its first element cannot become a
            // V3Message, the method returns false, even when earlier bodies already received
            // responses.
            Object[] array = (Object[]) message.getRequestBodyData();
            if (!(((array[0]) instanceof NamedObject) && ((NamedObject) (array[0])).canAdaptTo(V3Message.class)))
                return false;

            NamedObject namedObject = (NamedObject) array[0];
            V3Message v3message = (V3Message) namedObject.defaultAdapt();
            // execute returns the reply message; its error flag picks /onStatus or /onResult.
            v3message = v3message.execute(message);

            message.setResponseBodyData(v3message);
            if (v3message.isError())
                message.setResponseURI("/onStatus");
            else
                message.setResponseURI("/onResult");
        }

        return true;
    }

    public String getName() {
        return Name;
    }
}
