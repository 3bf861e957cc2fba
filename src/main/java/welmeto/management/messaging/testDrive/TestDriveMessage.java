/*
 * Holds a message's headers, body, destination and client id as public fields.
 */
package welmeto.management.messaging.testDrive;

import java.util.Hashtable;

public class TestDriveMessage
{
  public Hashtable Headers;
  public Object Body;
  public String Destination;
  public String ClientId;
}
