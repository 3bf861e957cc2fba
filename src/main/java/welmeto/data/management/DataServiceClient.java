/*
 * State kept per client: an identity map, the queries recorded for paging or monitoring, and its
 * connection; a client counts as online only when connected and subscribed.
 */
package welmeto.data.management;

import java.util.ArrayList;

import org.red5.server.api.IConnection;

public class DataServiceClient
{
    public IdentityMap IdentityMap = new IdentityMap();
    public ArrayList<ActiveQuery> MonitoredQueries = new ArrayList<ActiveQuery>();
    public IConnection Connection;
    public boolean IsSubscribed;
    public boolean IsOnline;

    public boolean getIsOnline()
    {
        return Connection != null && Connection.isConnected() && IsSubscribed;
    }

}
