package welmeto;

/**
 * Version, edition and start time of the running server.
 */
public class ORBInfo
{
  private static final String VERSION = "1.0";
  private static final String EDITION = "WelmeTo for Java";

  /**
   * Milliseconds since the epoch. It stays 0 until tagStartTime runs.
   */
  private static long startTime;

  public static String getVersionString()
  {
    return VERSION;
  }

  public static String getServerEdition()
  {
    return EDITION;
  }

  /**
   * Records the moment the server started.
   */
  public static void tagStartTime()
  {
    startTime = System.currentTimeMillis();
  }

  public static long getStartTime()
  {
    return startTime;
  }
}
