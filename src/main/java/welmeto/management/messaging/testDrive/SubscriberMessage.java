/*
 * Holds one message body with its timestamp as a boxed Long.
 */
package welmeto.management.messaging.testDrive;

public class SubscriberMessage
{
  public Long timestamp;
  public Object body;
}
