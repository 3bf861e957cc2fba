package welmeto.message;

import welmeto.writer.IProtocolFormatter;

/**
 * A request as read from the wire, and the reply the dispatchers build in it: the protocol
 * version, the headers, and the bodies, one call each. Dispatchers work on the current body.
 */
public class Message
{
  private final int version;
  private final Header[] headers;
  private final Body[] bodies;
  /**
   * Starts at 0, so a one-body request works without calling setCurrentBody.
   */
  private int currentBody;
  /**
   * Null until setFormatter is called.
   */
  private IProtocolFormatter formatter;

  public Message( int version, Header[] headers, Body[] bodies )
  {
    this.version = version;
    this.headers = headers;
    this.bodies = bodies;
  }

  public int getVersion()
  {
    return version;
  }

  /**
   * The header with the given name, or null when the request has none.
   */
  public Header getHeader( String name )
  {
    // The first header with the name wins; a header with a null name throws NullPointerException.
    for( Header header : headers )
      if( header.getName().equals( name ) )
        return header;

    return null;
  }

  public Body[] getBodies()
  {
    return bodies;
  }

  public int getBodyCount()
  {
    return bodies.length;
  }

  /**
   * No range check: an index past the bodies makes the body accessors throw
   * ArrayIndexOutOfBoundsException.
   */
  public void setCurrentBody( int index )
  {
    currentBody = index;
  }

  public String getRequestURI()
  {
    // This and the following accessors act on the body chosen by setCurrentBody.
    return bodies[ currentBody ].getRequestURI();
  }

  public Object getRequestBodyData()
  {
    return bodies[ currentBody ].getRequestData();
  }

  public void setResponseBodyData( Object data )
  {
    bodies[ currentBody ].setResponseData( data );
  }

  /**
   * Sets the suffix of the current body's reply target: /onResult or /onStatus.
   */
  public void setResponseURI( String suffix )
  {
    bodies[ currentBody ].setResponseURISuffix( suffix );
  }

  /**
   * A Flex messaging request: an AMF3 envelope whose bodies carry messages addressed to the
   * target "null".
   */
  public boolean isV3Request()
  {
    // Only the first body is checked, and an envelope with no bodies is never a V3 request.
    return version == 3 && bodies.length > 0 && "null".equals( bodies[ 0 ].getRequestURI() );
  }

  public IProtocolFormatter getFormatter()
  {
    return formatter;
  }

  public void setFormatter( IProtocolFormatter formatter )
  {
    this.formatter = formatter;
  }
}
