package welmeto.v3types.core;

/**
 * A channel of services-config.xml: the endpoint clients reach a destination through. A wait
 * interval above zero makes polls on it wait for messages (long polling).
 */
public class Channel
{
  private final String id;
  private final String channelClass;
  private final String endpointUri;
  /**
   * In milliseconds, since polls add it to the current time; 0 or below means plain polling.
   */
  private final long waitInterval;

  public Channel( String id, String channelClass, String endpointUri, long waitInterval )
  {
    this.id = id;
    this.channelClass = channelClass;
    this.endpointUri = endpointUri;
    this.waitInterval = waitInterval;
  }

  public String getId()
  {
    return id;
  }

  public String getChannelClass()
  {
    return channelClass;
  }

  public String getEndpointUri()
  {
    return endpointUri;
  }

  public long getWaitInterval()
  {
    return waitInterval;
  }
}
