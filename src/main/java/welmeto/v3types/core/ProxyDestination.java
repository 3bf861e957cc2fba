package welmeto.v3types.core;

/**
 * A proxy destination (proxy-config.xml); the connection settings are shared by all of them.
 */
public class ProxyDestination extends BaseDestination
{
  /**
   * These are static, so one setting applies to every proxy destination at once.
   */
  public static int maxTotalConnections;
  public static int defaultMaxConnectionsPerHost;
  public static boolean allowLaxSSL;
  public static String server;
  public static int port;
  public static String ntDomain;
  public static String userName;
  public static String password;
}
