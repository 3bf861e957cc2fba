/*
 * Data holder for a service destination: service and destination ids, a channel that defaults to
 * "default channel", a read-only flag, and a role list that starts empty.
 */
package welmeto.management.configuration.destinations;

import java.util.ArrayList;

public class ServiceDestination
{
  public String ServiceId;
  public String DestinationId;
  public String Channel = "default channel";
  public boolean ReadOnly;
  public ArrayList<String> Roles = new ArrayList<String>();

  public ServiceDestination()
  {
  }

  public ServiceDestination( String destinationId, String serviceId )
  {
    DestinationId = destinationId;
    ServiceId = serviceId;
  }
}
