/*
 * Immutable holder of a fault's message and optional detail.
 */
package welmeto.client;

/**
 * A failed call: the fault's description and its details.
 */
public class Fault
{
  private final String message;
  private final String detail;

  public Fault( String message, String detail )
  {
    this.message = message;
    this.detail = detail;
  }

  public String getMessage()
  {
    return message;
  }

  public String getDetail()
  {
    return detail;
  }

  @Override
  public String toString()
  {
    // A null detail adds no suffix, e.g. "Fault: boom"; otherwise it gives "Fault: boom - why".
    return "Fault: " + message + ( detail == null ? "" : " - " + detail );
  }
}
