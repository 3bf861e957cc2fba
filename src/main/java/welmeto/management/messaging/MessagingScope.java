/*
 * Describes a Red5 scope as a BasicScope node and adds its path, handler name, a code-generation
 * flag and a list of media file descriptions.
 */
package welmeto.management.messaging;

import java.util.ArrayList;

import org.red5.server.api.IScope;

public class MessagingScope extends BasicScope
{
    public MessagingScope()
    {
    }

    public MessagingScope(IScope scope)
    {
        // Joins the scope's path and its name, so path /default and name chat give /default/chat.
        Path = scope.getPath() + "/" + scope.getName();
        Name = scope.getName();
        Handler = scope.getName();
        CodegenEnabled = true;
    }
    
    public MessagingMediaContentInfo[] VideoResources(){
		MessagingMediaContentInfo[] vi = new MessagingMediaContentInfo[0];
		return VideoResources.toArray(vi);
	}
	
	public void addVideoResource(MessagingMediaContentInfo resource){
		VideoResources.add(resource);
	}
    public String Path;
    public String Handler;

    public boolean CodegenEnabled;
    public ArrayList<MessagingMediaContentInfo> VideoResources = new ArrayList<MessagingMediaContentInfo>();

}
