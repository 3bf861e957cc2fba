package welmeto.util.red5;

/**
 * Reaches the Red5 server the web application runs in, when it runs in one, without needing Red5
 * on the class path.
 */
public class Red5Utils
{
  /**
   * The Red5 connection of the current thread (Red5.getConnectionLocal()), or null outside Red5.
   */
  public static Object getConnectionLocal()
  {
    try
    {
      // Looked up by name so this class loads without Red5; any failure, even a missing class,
      // means not in Red5.
      return Class.forName( "org.red5.server.api.Red5" ).getMethod( "getConnectionLocal" ).invoke( null );
    }
    catch( Throwable notInRed5 )
    {
      return null;
    }
  }
}
