/*
 * Captures the file name and byte size of a Spring Resource.
 */
package welmeto.management.messaging;

import java.io.IOException;

import org.springframework.core.io.Resource;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class MessagingMediaContentInfo
{
    public MessagingMediaContentInfo(Resource resource)
    {
        FileName = resource.getFilename();
        try
        {
            Length = resource.getFile().length();
        }
        catch (IOException e)
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, e);
        }
    }

    public String FileName;
    public Long Length;
}
