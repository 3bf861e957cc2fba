/*
 * Tracks data-service clients by the client id taken from the current HTTP request's "clientid"
 * parameter, and turns changed domain objects into messages on the "DataService" destination. Each
 * client record holds a subscription flag, a connection, an identity map and its monitored
 * queries. The records live in one static concurrent map that every method shares. process() reads
 * that map to decide which other clients' queries a newly created object matches, and registers
 * the object in those clients' identity maps.
 */
package welmeto.data.management;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import welmeto.config.ORBConfig;
import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.red5.Red5Utils;
import welmeto.v3types.core.IDestination;

public class DataServiceClientRegistry implements ILoggingConstants
{
  public static final String CLIENT_URI_KEY = "wdm-client-uri";

  /**
   * Keyed by client id and shared by all threads; entries are created on first lookup and never
   * removed here.
   */
  private static final ConcurrentMap<String, DataServiceClient> clients = new ConcurrentHashMap<String, DataServiceClient>();

  public static IdentityMap getIdentityMap( String clientUri )
  {
    if( clientUri == null )
      return null;

    DataServiceClient client = getClient( clientUri );
    return client == null ? null : client.IdentityMap;
  }

  public static IdentityMap getIdentityMap()
  {
    return DataServiceClientRegistry.getIdentityMap( getCurrentClientId() );
  }

  public static DataServiceClient getClient()
  {
    return DataServiceClientRegistry.getClient( getCurrentClientId() );
  }

  public static DataServiceClient getClient( String clientId )
  {
    if( clientId == null )
      return null;

    // putIfAbsent followed by get makes racing callers for the same id end up with the same stored
    // instance. A new DataServiceClient is still built on every call and thrown away when the id
    // already exists.
    clients.putIfAbsent( clientId, new DataServiceClient() );
    return clients.get( clientId );
  }

  public static boolean IsSubscribed( String clientId )
  {
    DataServiceClient client = getClient( clientId );
    return client.IsSubscribed;
  }

  public static boolean IsSubscribed()
  {
    return IsSubscribed( getCurrentClientId() );
  }

  /**
   * A call for an already subscribed client returns early, so its stored connection is kept.
   */
  public static void subscribe( String clientUri )
  {
    if( IsSubscribed( clientUri ) )
      return;

    DataServiceClient client = getClient( clientUri );

    try
    {
      // Copies the current Red5 connection into the public "Connection" field by reflection. Any
      // failure is swallowed, so the client is still marked subscribed, possibly with no
      // connection.
      Object connectionLocal = Red5Utils.getConnectionLocal();
      Field connectionField = client.getClass().getField( "Connection" );
      connectionField.set( client, connectionLocal );
    }
    catch( Throwable ignore )
    {
    }

    client.IsSubscribed = true;
  }

  public static void unsubscribe( String clientUri )
  {
    DataServiceClient client = getClient( clientUri );
    client.Connection = null;
    client.IsSubscribed = false;
  }

  /**
   * Sends one message per affected object, in list order. The DataMapper codes map to message
   * codes as update 0 to 2, delete 1 to 3 and create 2 to 1. An unknown code throws before
   * anything is sent for that object.
   */
  public static void process( ArrayList<AffectedObject> affectedObjects )
          throws Exception
  {
    String clientUri = getCurrentClientId();
    DataServiceMessage dataServiceMessage = new DataServiceMessage();
    IDestination destination = ORBConfig.getORBConfig().getDataServices().getDestinationManager().getDestination( "DataService" );

    for( AffectedObject affectedObject : affectedObjects )
    {
      // A fresh message per object, so matchQueries from an earlier create does not leak into
      // later messages.
      dataServiceMessage = new DataServiceMessage();
      switch( affectedObject.Operation )
      {
        case IDataMapper.update:

          if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, "Record - " + affectedObject.DomainObject.uri() + " - updated" );

          dataServiceMessage.operation = DataServiceMessage.OPERATION_UPDATE;
          break;

        case IDataMapper.delete:
          if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, "Record - " + affectedObject.DomainObject.uri() + " - removed" );
          
          dataServiceMessage.operation = DataServiceMessage.OPERATION_DELETE;
          break;

        case IDataMapper.create:

          if( Log.isLogging( DEBUG ) )
            Log.log( DEBUG, "Record - " + affectedObject.DomainObject.uri() + " - created" );

          dataServiceMessage.operation = DataServiceMessage.OPERATION_CREATE;
          ArrayList<String> matchQueries = new ArrayList<String>();
          dataServiceMessage.matchQueries = matchQueries;

          // Only creates are matched against queries. Updates and deletes are sent without
          // matchQueries and registered in no identity map.
          for( Map.Entry<String, DataServiceClient> clientEntry : clients.entrySet() )
          {
            // The client that made the change is skipped, so its own queries are never added to
            // matchQueries.
            if( clientEntry.getKey().equals( clientUri ) )
              continue;

            DataServiceClient subscriber = clientEntry.getValue();

            for( ActiveQuery activeQuery : subscriber.MonitoredQueries )
            {
              // The class must be exactly equal, so a query on a superclass does not match an
              // instance of a subclass.
              if( activeQuery.DomainObjectType == affectedObject.DomainObject.getClass() )
              {
                try
                {
                  if( affectedObject.DataMapper.IsInQuery( affectedObject.DomainObject, activeQuery ) )
                  {
                    matchQueries.add( activeQuery.QueryId );
                    subscriber.IdentityMap.register( affectedObject.DomainObject );
                  }
                }
                catch( Exception exception )
                {
                  if( Log.isLogging( EXCEPTION ) )
                    Log.log( EXCEPTION, exception );
                }
              }
            }
          }
          
          // This continue applies to the for loop, not the switch. A create that matches no other
          // client's query sends no message at all.
          if( matchQueries.size() == 0 )
            continue;

          break;
        default:
          throw new UnsupportedOperationException("Unknown operation " + affectedObject.Operation );
      }

      try
      {
        dataServiceMessage.activeRecord = affectedObject.DomainObject.extractSingleObject();

        Hashtable properties = new Hashtable();
        // The originating client id travels with the message; DataServiceMessageSelector uses it
        // to withhold the message from that client.
        properties.put( "clientid", clientUri );
        destination.getServiceHandler().addMessage( properties, dataServiceMessage );
      }
      catch( Exception e )
      {
        if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, e );

       if( Log.isLogging( DEBUG ) )
         Log.log( DEBUG, "Remote client was disconnected." );

        // The first send failure ends the whole call, so objects later in the list are not sent.
        return;
      }
    }
  }

  /**
   * Returns null when the thread has no HTTP request or the request has no "clientid" parameter.
   */
  private static String getCurrentClientId()
  {
    HttpServletRequest httpRequest = ThreadContext.getHttpRequest();

    if( httpRequest == null )
    {
      if( Log.isLogging( DEBUG ) )
        Log.log( DEBUG, "http request is null" );

      return null;
    }

    Object clientId = httpRequest.getParameter( "clientid" );
    return clientId != null ? clientId.toString() : null;
  }
}
