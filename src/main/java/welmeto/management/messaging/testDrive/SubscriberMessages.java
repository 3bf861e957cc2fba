/*
 * Groups a raw, untyped list of messages under one subscriber id.
 */
package welmeto.management.messaging.testDrive;

import java.util.ArrayList;

public class SubscriberMessages
{
  public String SubscriberId;
  public ArrayList Messages;
}
