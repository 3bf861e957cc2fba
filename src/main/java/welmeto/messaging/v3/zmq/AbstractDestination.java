/*
 * Base for a ZeroMQ-backed destination that owns one bound publishing socket and creates consumer
 * sockets on demand. The constructor takes the message factory, serializer and URIs from the
 * service handler, builds the contexts and binds the publisher straight away. Subclasses send
 * through getPublisher and supply the input socket type that newSocket uses.
 */
package welmeto.messaging.v3.zmq;

import java.util.ArrayList;
import java.util.Hashtable;

import org.zeromq.ZMQ;

import welmeto.messaging.v3.Subscriber;
import welmeto.util.io.ISerializer;

public abstract class AbstractDestination
{
  private String subscribeUri;
  private String publishUri;

  private IMessageFactory messageFactory;

  private ZMQ.Context publisherContext;
  private ZMQ.Socket publisher;

  private ZMQ.Context consumingContext;

  private ISerializer serializer;

  public AbstractDestination( ZMQServiceHandler serviceHandler, int ioThreads,
      int socketType, boolean useCommonContext )
  {
    messageFactory = serviceHandler.getMessageFactory();
    serializer = serviceHandler.getSerializer();
    subscribeUri = serviceHandler.getSubscribeUri();
    publishUri = serviceHandler.getPublishUri().replaceFirst( "\\*", "localhost" );

    // Shared mode gives both sides one context with ioThreads + 1 I/O threads; otherwise the
    // publisher gets its own single-thread context.
    if ( useCommonContext )
    {
      publisherContext = ZMQ.context( ioThreads + 1 );
      consumingContext = publisherContext;
    }
    else
    {
      publisherContext = ZMQ.context( 1 );
      consumingContext = ZMQ.context( ioThreads );
    }

    publisher = publisherContext.socket( socketType );
    publisher.bind( serviceHandler.getPublishUri() );
  }

  public AbstractDestination( ZMQServiceHandler serviceHandler, int ioThreads,
      int socketType )
  {
    this( serviceHandler, ioThreads, socketType, false );
  }

  public abstract void addMessage( Hashtable headers, Object message );

  public abstract ArrayList getMessages( Subscriber subscriber );

  public abstract void addSubscriber( Subscriber subscriber );

  public abstract void removeSubscriber( Subscriber subscriber );

  public final String getSubscribeUri()
  {
    return subscribeUri;
  }

  protected ZMQ.Socket newSocket()
  {
    // Each socket connects both to the subscribe URI and to this destination's own publisher.
    ZMQ.Socket socket = consumingContext.socket( getInputSocketType() );
    socket.connect( getSubscribeUri() );
    socket.connect( publishUri );
    return socket;
  }

  protected abstract int getInputSocketType();

  protected ZMQ.Socket getPublisher()
  {
    return publisher;
  }

  protected IMessageFactory getMessageFactory()
  {
    return messageFactory;
  }

  protected ISerializer getSerializer()
  {
    return serializer;
  }
}
