package welmeto.security;

/**
 * The user id and password a caller sent in the Credentials header.
 */
public class Credentials
{
  /**
   * Either value is kept as given; null is not refused here.
   */
  public String userid;
  public String password;

  public Credentials( String userid, String password )
  {
    this.userid = userid;
    this.password = password;
  }
}
