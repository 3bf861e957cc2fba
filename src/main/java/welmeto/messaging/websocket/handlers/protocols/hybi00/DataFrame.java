/*
 * Frames and unframes hybi00 messages, where each message is a 0x00 byte, then the payload, then a
 * 0xFF byte. wrap builds an outgoing frame. append scans an incoming buffer for the end marker,
 * adds the payload to the inherited raw frame, and sets the inherited state to Empty, Incomplete
 * or Complete for the caller.
 */
package welmeto.messaging.websocket.handlers.protocols.hybi00;

import java.nio.ByteBuffer;

import welmeto.messaging.websocket.DataState;

public class DataFrame extends welmeto.messaging.websocket.DataFrame
{
  public final byte startByte = 0x00;
  public final byte endByte = (byte)0xff;

  public byte[] wrap(byte[] data)
  {
    byte[] wrappedBytes = new byte[data.length + 2];
    wrappedBytes[0] = startByte;
    wrappedBytes[(wrappedBytes.length - 1)] = endByte;
    System.arraycopy(data, 0, wrappedBytes, 1, data.length);

    return wrappedBytes;
  }

  public void append(ByteBuffer data)
  {
    // Nothing is left to read between position and limit.
    if (data.limit() == data.position())
    {
      _state = DataState.Empty;

      return;
    }

    // The mark lets an incomplete frame restore the buffer position, so the same bytes are scanned
    // again when more data arrives.
    data.mark();
    byte[] dataBuffer = data.array();
    int length = data.limit();
    int offset = data.position();

    int end = -1;
    for (int i = offset; i < length; i++)
    {
      if (dataBuffer[i] == endByte)
      {
        end = i;
        break;
      }
    }

    if (end != -1)
    {
      _state = DataState.Complete;
      int start = -1;

      for (int i = offset; i < length; i++)
      {
        if (dataBuffer[i] == startByte)
        {
          start = i;
          break;
        }
      }

      // The payload starts after a start byte found before the end; otherwise it is a continuation
      // that starts at position. Example: position 0 with bytes 00 'h' 'i' FF gives start 1, end 3
      // and payload "hi".
      if ((start != -1) && (start < end))
        start++;
      else
        start = data.position();

      appendDataToFrame(data, start, end);

      // appendDataToFrame leaves the position on the end byte, so moving one past it puts the
      // buffer at the next frame.
      data.position(data.position() + 1);
    }
    else
    {
      data.reset();
      _state = DataState.Incomplete;
    }
  }

  private void appendDataToFrame(ByteBuffer someBytes, int start, int end)
  {
    int currentFrameLength = 0;

    if (_rawFrame != null)
    {
      currentFrameLength = _rawFrame.length;
    }

    // Grows the raw frame by copying the old payload and then the new slice, so pieces from
    // several appends join in order.
    byte[] newFrame = new byte[currentFrameLength + (end - start)];

    if (currentFrameLength > 0)
    {
      System.arraycopy(_rawFrame, 0, newFrame, 0, currentFrameLength);
    }

    someBytes.position(start);

    someBytes.get(newFrame, currentFrameLength, end - start);

    _rawFrame = newFrame;
  }
}
