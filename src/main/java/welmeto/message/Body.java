package welmeto.message;

/**
 * One call of a request envelope and its reply: the target the client named, the URI the reply
 * goes back to, the request data and the response data.
 */
public class Body
{
  private final String requestURI;
  private final String responseURI;
  private final Object requestData;
  /**
   * Not final, because it is set after the call has run.
   */
  private Object responseData;
  /**
   * Null until setResponseURISuffix is called; a null part counts as empty in getResponseTarget.
   */
  private String responseURISuffix;

  public Body( String requestURI, String responseURI, Object requestData )
  {
    this.requestURI = requestURI;
    this.responseURI = responseURI;
    this.requestData = requestData;
  }

  public String getRequestURI()
  {
    return requestURI;
  }

  public Object getRequestData()
  {
    return requestData;
  }

  public Object getResponseData()
  {
    return responseData;
  }

  public void setResponseData( Object responseData )
  {
    this.responseData = responseData;
  }

  /**
   * The target of the reply: the request's response URI followed by /onResult or /onStatus.
   */
  public String getResponseTarget()
  {
    // For example, response URI "/1" and suffix "/onResult" give "/1/onResult"; both null give "".
    return ( responseURI == null ? "" : responseURI ) + ( responseURISuffix == null ? "" : responseURISuffix );
  }

  public void setResponseURISuffix( String suffix )
  {
    this.responseURISuffix = suffix;
  }
}
