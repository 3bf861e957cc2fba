package welmeto.rds.internal;

/**
 * A deployed service class: its full name and its simple name.
 */
public class ServiceNamePosition
{
  public String serviceName;
  public String shortName;

  /**
   * The scanner passes the text after the last dot as shortName, so a.b.Foo gives Foo.
   */
  public ServiceNamePosition( String serviceName, String shortName )
  {
    this.serviceName = serviceName;
    this.shortName = shortName;
  }
}
