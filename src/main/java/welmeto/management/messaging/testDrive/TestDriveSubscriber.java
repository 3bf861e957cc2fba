/*
 * Describes a subscriber by ids, destination, selector and subtopic, with its messages held as one
 * String.
 */
package welmeto.management.messaging.testDrive;

public class TestDriveSubscriber
{
  public String Id;
  public String DsId;
  public String Destination;
  public String ClientId;
  public String Selector;
  public String Subtopic;
  public String Messages;
}
