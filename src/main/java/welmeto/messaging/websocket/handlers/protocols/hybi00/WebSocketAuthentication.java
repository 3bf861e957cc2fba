/*
 * Validates a hybi00 handshake and answers it. checkHandshake takes the last eight bytes of the
 * request as the challenge and builds a ClientHandshake from the parsed header. It checks origin
 * and host against the configured values when they are set, then computes the MD5 answer and sends
 * a 101 reply through the user context. Origin and location are static, so every caller shares one
 * setting, and any exception during the check returns false.
 */
package welmeto.messaging.websocket.handlers.protocols.hybi00;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;

import welmeto.messaging.websocket.Context;

public class WebSocketAuthentication implements welmeto.messaging.websocket.handlers.protocols.WebSocketAuthentication
{
  public static String origin = "";
  /**
   * When empty, no host check is made; otherwise the Host header must equal this value, a colon
   * and the connection's port.
   */
  public static String location = "";

  private static Semaphore _createLock = new Semaphore(1, true);

  private static WebSocketAuthentication _instance = null;

  private WebSocketAuthentication() {}

  /**
   * Lazy singleton whose creation is guarded by this class's own semaphore.
   */
  public static WebSocketAuthentication getInstance()
  {
    try
    {
      _createLock.acquire();
    }
    catch (InterruptedException ex) {
    }
    if (_instance == null)
    {
      _instance = new WebSocketAuthentication();
    }

    _createLock.release();

    return _instance;
  }

  public void setOrigin(String origin)
  {
    WebSocketAuthentication.origin = origin;
  }
  public void setLocation(String location) { WebSocketAuthentication.location = location; }

  public boolean checkHandshake(Context context)
  {
    try
    {
      // the challenge key is the last 8 bytes of the request
      byte[] challengeBuffer = new byte[8];
      context.buffer.mark();
      // Needs at least eight bytes before the limit; a shorter buffer makes position throw, and
      // the catch turns that into false.
      context.buffer.position(context.buffer.limit() - 8);
      context.buffer.get(challengeBuffer);
      // rewind sets the position to zero and drops the mark, so later reads start at the beginning
      // of the buffer.
      context.buffer.rewind();

      ClientHandshake handshake;

      handshake = new ClientHandshake(challengeBuffer, context.header);

      if (handshake.isValid())
      {
        if (!"".equals(origin) && !handshake.origin.equals("http://" + origin))
        {
          return false;
        }
        // Example: with location localhost on port 8080, the Host header must be localhost:8080.
        if (!"".equals(location) && !handshake.host.equals(location + ":" + context.getPort()))
        {
          return false;
        }

        ServerHandshake serverShake = GenerateResponseHandshake(handshake);

        SendServerHandshake(serverShake, context);
      }
      else
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      return false;
    }

    return true;
  }

  private static ServerHandshake GenerateResponseHandshake(ClientHandshake handshake) {
    ServerHandshake responseHandshake = new ServerHandshake();
    responseHandshake.Location = ("ws://" + handshake.host + handshake.resourcePath);
    responseHandshake.Origin = handshake.origin;
    responseHandshake.SubProtocol = handshake.subProtocol;
    responseHandshake.AnswerBytes = CalculateSecurityBody(handshake.key1, handshake.key2, handshake.challengeBytes);

    return responseHandshake;
  }

  private static void SendServerHandshake(ServerHandshake handshake, Context context)
  {
    context.userContext.sendHandshake(handshake.StatusCode, handshake.StatusDescription, handshake.getHeaders(), handshake.getBody());
  }

  /**
   * The digits of each key form a number that is divided by that key's count of spaces. Both
   * quotients are written big-endian, followed by the eight challenge bytes, and the result is
   * hashed with MD5. Example: key "1 2" has digits 12 and one space, giving 12, which is bytes 00
   * 00 00 0C.
   */
  private static byte[] CalculateSecurityBody(String secKey1, String secKey2, byte[] secKey3)
  {
    String k1 = secKey1.replaceAll("[^0-9]", "");
    String k2 = secKey2.replaceAll("[^0-9]", "");

    long intK1 = Long.parseLong(k1);
    long intK2 = Long.parseLong(k2);

    int k1Spaces = GetSpacesCount(secKey1);
    int k2Spaces = GetSpacesCount(secKey2);

    // Casting to int keeps the low 32 bits of the quotient.
    int k1FinalNum = (int)(intK1 / k1Spaces);
    int k2FinalNum = (int)(intK2 / k2Spaces);

    byte[] b1 = new byte[4];

    b1[3] = (byte)k1FinalNum;
    b1[2] = (byte)(k1FinalNum >> 8);
    b1[1] = (byte)(k1FinalNum >> 16);
    b1[0] = (byte)(k1FinalNum >> 24);

    byte[] b2 = new byte[4];

    b2[3] = (byte)k2FinalNum;
    b2[2] = (byte)(k2FinalNum >> 8);
    b2[1] = (byte)(k2FinalNum >> 16);
    b2[0] = (byte)(k2FinalNum >> 24);

    byte[] b3 = secKey3;

    byte[] bChallenge = new byte[b1.length + b2.length + b3.length];

    System.arraycopy(b1, 0, bChallenge, 0, b1.length);
    System.arraycopy(b2, 0, bChallenge, b1.length, b2.length);
    System.arraycopy(b3, 0, bChallenge, b1.length + b2.length, b3.length);

    byte[] hash = null;

    try
    {
      // An MD5 digest is 16 bytes, which matches the space ServerHandshake reserves for the
      // answer.
      hash = MessageDigest.getInstance("MD5").digest(bChallenge);
    }
    catch (NoSuchAlgorithmException ex) {
    }
    return hash;
  }

  /**
   * Counts only the space character, not tabs or other whitespace.
   */
  private static int GetSpacesCount(String s)
  {
    int res = 0;

    for (char c : s.toCharArray())
    {
      if (c == ' ')
      {
        res++;
      }
    }
    return res;
  }

  private static byte[] TranslateKey(String key)
  {
    int keySpaceCount = GetSpacesCount(key);

    String keyNumberString = key.replaceAll("[^0-9]", "");

    int keyResult = (int)(Long.parseLong(keyNumberString) / keySpaceCount);

    byte[] KeyResultBytes = new byte[4];

    KeyResultBytes[3] = (byte)keyResult;

    KeyResultBytes[2] = (byte)(keyResult >> 8);

    KeyResultBytes[1] = (byte)(keyResult >> 16);

    KeyResultBytes[0] = (byte)(keyResult >> 24);

    return KeyResultBytes;
  }

  private static byte[] generateAnswerBytes(String key1, String key2, byte[] challenge)
  {
    byte[] rawAnswer = new byte[16];

    System.arraycopy(TranslateKey(key1), 0, rawAnswer, 0, 4);

    System.arraycopy(TranslateKey(key2), 0, rawAnswer, 4, 4);

    System.arraycopy(challenge, 0, rawAnswer, 8, 8);

    byte[] hash = null;

    try
    {
      hash = MessageDigest.getInstance("MD5").digest(rawAnswer);
    }
    catch (NoSuchAlgorithmException ex) {
    }
    return hash;
  }
}
