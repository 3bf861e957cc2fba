package welmeto.messaging.websocket.handlers.protocols.hybi10;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import welmeto.messaging.websocket.DataState;

/**
 * RFC 6455 framing. Client frames are masked; server frames are not. The payloads of a fragmented
 * message are joined in _rawFrame; a control frame's payload is kept apart, in control.
 */
public class DataFrame extends welmeto.messaging.websocket.DataFrame
{
  static final int TEXT = 0x1;
  static final int CLOSE = 0x8;
  static final int PING = 0x9;
  static final int PONG = 0xA;

  /**
   * Payload of the last close, ping or pong frame; for a frame that breaks the protocol, the
   * status code 1002 to close with.
   */
  byte[] control;

  public byte[] wrap( byte[] data )
  {
    return wrap( data, TEXT );
  }

  /**
   * A single final frame: 7-bit length up to 125, else 126 and 16 bits, else 127 and 64 bits,
   * big-endian.
   */
  public byte[] wrap( byte[] data, int opcode )
  {
    // The header size follows the payload length: 100 bytes give 2, 1000 give 4 (126 and 16 bits),
    // and 70000 give 10.
    int header = data.length < 126 ? 2 : data.length < 65536 ? 4 : 10;
    ByteBuffer frame = ByteBuffer.allocate( header + data.length );
    // 0x80 sets FIN, and the mask bit stays clear.
    frame.put( (byte)( 0x80 | opcode ) );

    if( header == 2 )
      frame.put( (byte)data.length );
    else if( header == 4 )
      frame.put( (byte)126 ).putShort( (short)data.length );
    else
      frame.put( (byte)127 ).putLong( data.length );

    return frame.put( data ).array();
  }

  /**
   * Consumes one whole frame from the buffer's position. A frame not yet whole leaves the position
   * where it was and the state Incomplete. A data frame without FIN leaves Receiving, the last one
   * Complete; a control frame leaves Closed, Ping or Pong.
   */
  public void append( ByteBuffer data )
  {
    if( !data.hasRemaining() )
    {
      // An empty buffer is Empty, not Incomplete.
      _state = DataState.Empty;
      return;
    }

    // The mark lets an incomplete frame rewind to its first byte.
    data.mark();

    try
    {
      int first = data.get();
      int second = data.get();
      // The low 7 bits hold the length; the high bit is the mask flag.
      long length = second & 0x7f;

      if( length == 126 )
        length = data.getShort() & 0xffff;
      else if( length == 127 )
        length = data.getLong();

      // Opcodes 0 to 2 are continuation, text and binary, and 8 to 10 are control. Opcodes 3 to 7
      // and 11 to 15 are rejected below.
      int opcode = first & 0x0f;

      // Unmasked, reserved bits set, an unknown opcode or a negative length: 1002 protocol error.
      if( ( second & 0x80 ) == 0 || ( first & 0x70 ) != 0 || ( opcode > 2 && opcode < 8 ) || opcode > 10 || length < 0 )
      {
        control = new byte[] { 0x03, (byte)0xea };
        _state = DataState.Closed;
        return;
      }

      byte[] mask = new byte[4];
      data.get( mask );

      // The length is checked before allocation, so a frame that announces more than has arrived
      // waits as Incomplete. Past this check the int cast cannot truncate.
      if( length > data.remaining() )
        throw new BufferUnderflowException();

      byte[] payload = new byte[(int)length];
      data.get( payload );

      for( int i = 0; i < payload.length; i++ )
        payload[ i ] ^= mask[ i & 3 ];

      // Control frames leave _rawFrame alone, so one arriving between fragments keeps the partial
      // message intact.
      if( opcode >= CLOSE )
      {
        control = payload;
        _state = opcode == CLOSE ? DataState.Closed : opcode == PING ? DataState.Ping : DataState.Pong;
        return;
      }

      int stored = _rawFrame == null ? 0 : _rawFrame.length;
      byte[] frame = new byte[stored + payload.length];

      if( stored > 0 )
        System.arraycopy( _rawFrame, 0, frame, 0, stored );

      System.arraycopy( payload, 0, frame, stored, payload.length );
      _rawFrame = frame;
      // The FIN bit decides whether the joined message is Complete or still Receiving.
      _state = ( first & 0x80 ) != 0 ? DataState.Complete : DataState.Receiving;
    }
    catch( BufferUnderflowException incomplete )
    {
      data.reset();
      _state = DataState.Incomplete;
    }
  }
}
