package org.red5.server.net.rtmp;

import org.red5.server.so.SharedObjectMessage;

/**
 * Stand-in for Red5 0.9's RTMP Channel so the project's code can run here; not the real Red5. A
 * channel of a connection; the stand-in sends every channel's messages to one queue.
 */
public class Channel
{
  private final RTMPConnection connection;

  Channel( RTMPConnection connection )
  {
    this.connection = connection;
  }

  public void write( SharedObjectMessage message )
  {
    connection.written.add( message );
  }
}
