/*
 * Holds the server's reply to a hybi00 handshake: origin, location, an optional sub-protocol and
 * the answer bytes. getHeaders and getBody supply the parts for an I/O handler that writes the
 * status line itself. toString and getHandshakeBytes instead build a full response from a format
 * template.
 */
package welmeto.messaging.websocket.handlers.protocols.hybi00;

import java.nio.charset.Charset;
import java.util.Hashtable;

public class ServerHandshake
{
    private final Charset UTF8ENCODING = Charset.forName("UTF-8");
    /**
     * The placeholders are origin, location and an optional header block, and the trailing CRLF
     * closes the header section.
     */
    private static String _handshake = "HTTP/1.1 101 Web Socket Protocol Handshake\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Origin: %1$s\r\nSec-WebSocket-Location: %2$s\r\n%3$s\r\n";

    public String Origin = "";

    public String Location = "";

    public byte[] AnswerBytes;

    public String SubProtocol;

    public Hashtable<String,String> AdditionalFields;

    public int StatusCode = 101;

    public String StatusDescription = "Web Socket Protocol Handshake";

    public Hashtable<String,String> getHeaders()
    {
      Hashtable<String,String> headers = new Hashtable<String,String>();
      headers.put("Upgrade", "WebSocket");
      headers.put("Connection", "Upgrade");
      headers.put("Sec-WebSocket-Origin", Origin);
      headers.put("Sec-WebSocket-Location", Location);

      // The protocol header is added only when the client asked for one.
      if (SubProtocol != null)
      {
        headers.put("Sec-WebSocket-Protocol", SubProtocol);
      }

      return headers;
    }

    public byte[] getBody()
    {
      return AnswerBytes;
    }

    public String toString()
    {
      String AdditionalFields = "";

      if (SubProtocol != null)
      {
        AdditionalFields = AdditionalFields + "Sec-WebSocket-Protocol: " + SubProtocol + "\r\n";
      }

      String answerString = new String(AnswerBytes, UTF8ENCODING);

      String result = java.lang.String.format(_handshake, new Object[] { Origin, Location, AdditionalFields, answerString });

      return result;
    }

    public byte[] getHandshakeBytes()
    {
      String AdditionalFields = "";

      if (SubProtocol != null)
      {
        AdditionalFields = AdditionalFields + "Sec-WebSocket-Protocol: " + SubProtocol + "\r\n";
      }

      String handshake = java.lang.String.format(_handshake, new Object[] { Origin, Location, AdditionalFields });
      byte[] handshakeBytes = handshake.getBytes(UTF8ENCODING);

      // Leaves room for the header text plus a 16-byte answer, the length of an MD5 digest;
      // AnswerBytes must be no longer than 16 bytes or the copy below throws.
      byte[] finalHandshake = new byte[handshakeBytes.length + 16];

      System.arraycopy(handshakeBytes, 0, finalHandshake, 0, handshakeBytes.length);
      System.arraycopy(AnswerBytes, 0, finalHandshake, handshakeBytes.length, AnswerBytes.length);

      return finalHandshake;
    }
}
