package welmeto.messaging.v3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welmeto.messaging.v3.selector.BooleanExpression;
import welmeto.messaging.v3.selector.SelectorParser;
import welmeto.registry.ServiceRegistry;
import welmeto.util.ObjectFactories;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.GUID;
import welmeto.v3types.V3Message;
import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.IDestination;

/**
 * A subscription of a client (DSId) to a destination, with an optional selector (DSSelector) and
 * subtopic (DSSubtopic), shared by the client's consumers (client ids). When the destination has a
 * "message-selector" property, an instance of that IMessageSelector class sees each message first.
 */
public abstract class Subscriber
{
  /**
   * Set by SubscriptionsManager.addSubscriber; null before that.
   */
  private String dsId;
  /**
   * Copy-on-write, so filterMessages can iterate while consumers join or leave. An id added twice
   * gets two copies of each message.
   */
  private final Collection<String> clientIds = new CopyOnWriteArrayList<String>();
  private final String selector;
  private final BooleanExpression selectorExpression;
  private final String subtopic;
  private final IDestination destination;
  private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
  private IMessageSelector messageSelector;

  public Subscriber( String selector, String subtopic, IDestination destination ) throws Exception
  {
    this.selector = selector;
    this.subtopic = subtopic;
    this.destination = destination;
    // A null or blank selector leaves selectorExpression null, so every message passes that check.
    selectorExpression = selector == null || selector.trim().length() == 0 ? null : SelectorParser.parse( selector );

    String selectorClass = destination.getProperty( "message-selector" );

    if( selectorClass != null )
    {
      // One selector object per subscriber, created through the service registry mapping.
      messageSelector = (IMessageSelector) ObjectFactories.createServiceObject( ServiceRegistry.getMapping( selectorClass ) );
      messageSelector.setOwnerSubscriber( this );
    }
  }

  public String getDSId()
  {
    return dsId;
  }

  public void setDSId( String dsId )
  {
    this.dsId = dsId;
  }

  public Collection<String> getClientIDs()
  {
    return clientIds;
  }

  public int getClientCount()
  {
    return clientIds.size();
  }

  public void addClient( String clientId )
  {
    clientIds.add( clientId );
  }

  public void removeClient( String clientId )
  {
    clientIds.remove( clientId );
  }

  public String getStringSelector()
  {
    return selector;
  }

  public String getSubtopic()
  {
    return subtopic;
  }

  public IDestination getDestination()
  {
    return destination;
  }

  public Object getProperty( String name )
  {
    return properties.get( name );
  }

  public void setProperty( String name, Object value )
  {
    properties.put( name, value );
  }

  public void removeProperty( String name )
  {
    properties.remove( name );
  }

  /**
   * Its destination as now configured (a reloaded configuration replaces the destination objects).
   */
  public IDestination getCurrentDestination()
  {
    // Falls back to the destination it was made with when none of that name is configured now.
    IDestination current = DataServices.getInstance().getDestinationManager().getDestination( destination.getName() );
    return current == null ? destination : current;
  }

  /**
   * The messages waiting for this subscriber, taken from the handler of its current destination.
   */
  public ArrayList getMessages()
  {
    return getCurrentDestination().getServiceHandler().getMessages( this );
  }

  /**
   * Turns stored messages (V3 messages, or PendingMessages from the server or a broker) into the
   * messages this subscriber receives: those its message selector keeps, of its subtopic and
   * matching its selector, one copy for each of its consumers.
   */
  public ArrayList filterMessages( List messages )
  {
    ArrayList result = new ArrayList();

    for( Object message : messages )
    {
      if( messageSelector != null )
        message = message instanceof V3Message ? messageSelector.processClientMessage( (V3Message) message, this ) : messageSelector.processServerMessage( message, this );

      if( message == null )
        continue;

      // Anything that is not a V3Message here must be a PendingMessage, or the cast throws
      // ClassCastException.
      AsyncMessage received = message instanceof V3Message ? copy( (V3Message) message ) : toMessage( (PendingMessage) message );

      // With a subtopic set, a message with no DSSubtopic or a different one is dropped; without
      // one, every subtopic passes.
      if( subtopic != null && !subtopic.equals( received.headers.get( "DSSubtopic" ) ) )
        continue;

      // Matched against the converted message, so a PendingMessage's properties act as its
      // headers.
      if( selectorExpression != null && !selectorExpression.matches( received ) )
        continue;

      // No consumers means nothing is returned for this message. For example, two client ids give
      // two copies.
      for( String clientId : clientIds )
      {
        // The copies share body and headers; only clientId differs.
        AsyncMessage clientMessage = copy( received );
        clientMessage.clientId = clientId;
        result.add( clientMessage );
      }
    }

    return result;
  }

  private AsyncMessage copy( V3Message message )
  {
    AsyncMessage copy = new AsyncMessage();
    copy.body = message.body;
    // The headers are shared, not copied; null headers become a new empty table.
    copy.headers = message.headers == null ? new Hashtable() : message.headers;
    // Always the subscriber's destination name, whatever the source message named.
    copy.destination = destination.getName();
    copy.messageId = message.messageId;
    copy.correlationId = message.correlationId;
    copy.timestamp = message.timestamp;
    copy.timeToLive = message.timeToLive;
    return copy;
  }

  private AsyncMessage toMessage( PendingMessage message )
  {
    // The body is wrapped in a one-element array.
    AsyncMessage received = new AsyncMessage( new Object[] { message.getBody() } );
    // The properties table becomes the headers directly, so a subtopic subscriber needs DSSubtopic
    // among the properties.
    received.headers = message.getProperties();
    received.destination = destination.getName();
    // Each subscriber converting the same PendingMessage gets its own id and timestamp.
    received.messageId = new GUID().toString().toUpperCase();
    received.timestamp = System.currentTimeMillis();
    return received;
  }
}
