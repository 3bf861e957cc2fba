package org.red5.server.net.rtmp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.red5.server.Scope;
import org.red5.server.api.IClient;
import org.red5.server.api.IScope;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.so.SharedObjectMessage;

/**
 * Stand-in for Red5 0.9's RTMPConnection so the project's code can run here; not the real Red5.
 * A client's RTMP connection without a network: what is sent to the client waits in queues, in
 * order, for whoever plays the client.
 */
public class RTMPConnection implements IServiceCapableConnection
{
  /**
   * The shared-object messages written to the client, on any channel.
   */
  public final BlockingQueue<SharedObjectMessage> written = new LinkedBlockingQueue<SharedObjectMessage>();
  /**
   * The calls made to the client, each as { method, params }.
   */
  public final BlockingQueue<Object[]> invoked = new LinkedBlockingQueue<Object[]>();

  private final IClient client;
  private final String host;
  private final String remoteAddress;
  private final int remotePort;
  private Scope scope;

  /**
   * A connection of the client from the address and port, to the host the client named.
   */
  public RTMPConnection( IClient client, String host, String remoteAddress, int remotePort )
  {
    this.client = client;
    this.host = host;
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
    client.getConnections().add( this );
  }

  public boolean connect( Scope scope, Object[] params )
  {
    this.scope = scope;

    if( !scope.connect( this, params ) )
      this.scope = null;

    return this.scope != null;
  }

  /**
   * This stub ignores the channel id: every id gives a new channel onto the one written queue,
   * unlike Red5, which keeps a channel per id.
   */
  public Channel getChannel( int channelId )
  {
    return new Channel( this );
  }

  public void invoke( String method, Object[] params )
  {
    invoked.add( new Object[]{ method, params } );
  }

  /**
   * Leaves the scope and the client.
   */
  public void close()
  {
    Scope connected = scope;
    scope = null;

    if( connected != null )
      connected.disconnect( this );

    client.getConnections().remove( this );
  }

  public boolean isConnected()
  {
    return scope != null;
  }

  public IClient getClient()
  {
    return client;
  }

  public IScope getScope()
  {
    return scope;
  }

  /**
   * No bytes travel without a network.
   */
  public long getReadBytes()
  {
    return 0;
  }

  public long getWrittenBytes()
  {
    return 0;
  }

  public int getRemotePort()
  {
    return remotePort;
  }

  public String getRemoteAddress()
  {
    return remoteAddress;
  }

  public String getHost()
  {
    return host;
  }

  public String getType()
  {
    return "persistent";
  }
}
