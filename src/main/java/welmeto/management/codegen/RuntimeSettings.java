/*
 * Writes one empty runtime element into a SAX transform stream, with attributes the XSLT can read:
 * server location, format type, generation mode and a random number. The short overload takes the
 * server name and port from the current thread's HTTP request, or uses localhost and 8080 when
 * there is none, and gets the endpoint and root URLs from ManagementService.
 */
package welmeto.management.codegen;

import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import welmeto.management.ManagementService;
import welmeto.util.Paths;
import welmeto.util.ThreadContext;

public final class RuntimeSettings {

	public static void applyRuntimeSettings(TransformerHandler xmlTextWriter, EGenerationMode mode, int type, 
	                                        String endpointURL, String url, String server, int port, String webSocketUrl, Attributes additionalAttribute) throws SAXException
	{
    	AttributesImpl runTime = new AttributesImpl();

    	// Caller-supplied attributes are copied in first, so they come before the built-in ones.
    	if(additionalAttribute != null)
    	    runTime.setAttributes(additionalAttribute);

        // Backslashes become forward slashes; for example, C:\a\b becomes C:/a/b.
        runTime.addAttribute("", "", "path", "", Paths.getWelmeToPath().replace("\\", "/"));
        // endpointURL and webSocketServerURL are left out when null. The other values are always
        // written.
        if(endpointURL != null)
            runTime.addAttribute("", "", "endpointURL", "", endpointURL);
	    runTime.addAttribute("", "", "serverRootURL", "", url);
	    runTime.addAttribute("", "", "serverPort", "", Integer.toString(port));
	    runTime.addAttribute("", "", "serverName", "", server);
        if(webSocketUrl != null)
            runTime.addAttribute("", "", "webSocketServerURL", "", webSocketUrl);    
	    runTime.addAttribute("", "", "codeFormatType", "", Integer.toString(type));
	    runTime.addAttribute("", "", "generationMode", "", mode.name());
        // A new Random seeded from the clock gives a non-negative int below Integer.MAX_VALUE,
        // written as text.
        runTime.addAttribute("", "", "randomUUID", "", new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE) + "");

        // Started and ended at once, so the element carries only attributes and no content.
        xmlTextWriter.startElement("", "", "runtime", runTime);
		xmlTextWriter.endElement("", "", "runtime");
	}
	
    public static void applyRuntimeSettings(TransformerHandler xmlTextWriter, EGenerationMode mode, int type ) throws SAXException
    {
        String serverName;
        int serverPort;
        
        HttpServletRequest request = ThreadContext.getHttpRequest();
		// With no request bound to the thread, as in command-line use, the fallback values
		// localhost and 8080 are used.
		if( request == null )
		{
		    serverName = "localhost";
		    serverPort = 8080;
		}
		else
		{
		    serverName = request.getServerName();
		    serverPort = request.getServerPort();
		}
		
        applyRuntimeSettings(xmlTextWriter, mode, type, ManagementService.getEndpointURL(), ManagementService.getRootURL(), serverName, serverPort, null, null);
    }

}
