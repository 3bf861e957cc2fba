/*
 * Dispatcher names and resource IDs, plus the header names that mark an inspection request.
 */
package welmeto.dispatch;

public interface IDispatchConstants
{
  String SERVICE_INSPECTOR = "Service Inspector";
  String DESCRIBESERVICE = "DescribeService";
  String INSPECTSERVICE = "InspectService";

  String SERVICE_INVOKER = "Service Invoker";
}
