/*
 * Static helpers that convert between integers and bytes. toInt64 reads eight bytes big-endian at
 * an absolute index, toInt32 reads four bytes little-endian, getBytes writes an int little-endian,
 * and reverse swaps byte order in place.
 */
package welmeto.messaging.websocket.handlers;

import java.nio.ByteBuffer;

public class BitConverter
{
  public static long toInt64(ByteBuffer data, int startIndex)
  {
    // Absolute get calls leave the buffer position unchanged, and masking with 0xffL stops
    // negative bytes from sign-extending.
    return ((data.get(startIndex) & 0xffL) << 56L) +
           ((data.get(startIndex + 1) & 0xffL) << 48L) +
           ((data.get(startIndex + 2) & 0xffL) << 40L) +
           ((data.get(startIndex + 3) & 0xffL) << 32L) +
           ((data.get(startIndex + 4) & 0xffL) << 24L) +
           ((data.get(startIndex + 5) & 0xffL) << 16L) +
           ((data.get(startIndex + 6) & 0xffL) << 8L) +
           ((data.get(startIndex + 7) & 0xffL) << 0L);
  }

  public static int toInt32(ByteBuffer data, int startIndex)
  {
    return ((data.get(startIndex) & 0xff) << 0x0000) +
           ((data.get(startIndex + 1) & 0xff) << 0x0008) +
           ((data.get(startIndex + 2) & 0xff) << 0x0010) +
           ((data.get(startIndex + 3) & 0xff) << 0x0018);
  }

  public static byte[] getBytes(int data)
  {
    byte[] array = new byte[4];

    array[0] = (byte)data;
    array[1] = (byte)(data >> 8);
    array[2] = (byte)(data >> 16);
    array[3] = (byte)(data >> 24);

    return array;
  }

  /**
   * Reversing the output of getBytes gives big-endian order, e.g. 1 becomes 00 00 00 01.
   */
  public static void reverse(byte[] array)
  {
    for (int i = 0, j = array.length - 1; i < j; i++, j--)
    {
      byte b = array[i];
      array[i] = array[j];
      array[j] = b;
    }
  }
}
