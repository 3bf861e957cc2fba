/*
 * Pairs a shared object's name with its version number for scope reports.
 */
package welmeto.management.messaging;

public class MessagingSharedObject {
	
	public int Version;
	public String Name;
	
	public MessagingSharedObject()
	{
		
	}

    public MessagingSharedObject( String name, int version )
    {
        Version = version;
        Name = name;
    }
}
