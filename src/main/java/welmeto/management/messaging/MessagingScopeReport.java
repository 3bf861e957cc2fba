/*
 * Carries traffic and usage statistics for one scope at a point in time, including the shared
 * objects it holds.
 */
package welmeto.management.messaging;

import java.util.ArrayList;

public class MessagingScopeReport
{
    public void AddSharedObject(MessagingSharedObject sharedObject){
		SharedObjects.add(sharedObject);
	}

    @Override
    public String toString()
    {
        // Only the read and written byte counts, the path and the connection count appear; the
        // other counters and the shared objects are left out.
        return "MessagingScopeReport [" +
                "readBytes: " + ReadBytes +
                ", writeBytes: " + WriteBytes +
                ", scopePath: " + ScopePath +"" +
                "connectionsCount: " + ConnectionsCount +
                "]";
    }

    public int ConnectionsCount;
    public int ClientsCount;
    public long ReadBytes;
    public long WriteBytes;
    public String ScopePath;
    public long TimeStamp;
    public int ActiveStreamsCount;
    public int SharedObjectsCount;

    public ArrayList<MessagingSharedObject> SharedObjects = new ArrayList<MessagingSharedObject>();
}
