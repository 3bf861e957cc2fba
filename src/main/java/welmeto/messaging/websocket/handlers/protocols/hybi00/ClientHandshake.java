/*
 * Collects the fields of a hybi00 client handshake from a parsed Header, together with the eight
 * challenge bytes. It then reports whether every required part is present.
 */
package welmeto.messaging.websocket.handlers.protocols.hybi00;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.Cookie;

import welmeto.messaging.websocket.Header;

public class ClientHandshake
{
    private final String _handshake = "GET {0} HTTP/1.1\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nOrigin: {1}\r\nHost: {2}\r\nSec-Websocket-Key1: {3}\r\nSec-Websocket-Key2: {4}\r\n{5}";

    public String origin = "";
    public String host = "";
    public String resourcePath = "";
    public String key1 = "";
    public String key2 = "";
    public byte[] challengeBytes;
    public List<Cookie> cookies;
    public String subProtocol;

    public Hashtable<String,String> additionalFields;

    /**
     * Header lookups use lower-case names, and the values are taken as returned.
     */
    public ClientHandshake(byte[] challengeBytes, Header header)
    {
      this.challengeBytes = challengeBytes;

      resourcePath = header.requestPath;
      key1 = header.getValue("sec-websocket-key1");
      key2 = header.getValue("sec-websocket-key2");

      subProtocol = header.getValue("sec-websocket-protocol");
      origin = header.getValue("origin");
      host = header.getValue("host");
      cookies = header.cookies;
    }

    /**
     * The sub-protocol and cookies are optional, so they are not checked; any other field that is
     * null makes the handshake invalid.
     */
    public boolean isValid()
    {
      return (challengeBytes != null) && (host != null) && (key1 != null) && (key2 != null) && (origin != null);
    }
}
