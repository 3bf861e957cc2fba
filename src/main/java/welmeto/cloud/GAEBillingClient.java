/*
 * Bills a Google App Engine application, driven per request rather than by a timer.
 * processPerRequestBilling runs the base checkBilling, whose hourly gate reads lastBillingEvent.
 * Each report sends the number of whole hours elapsed along with the application id and version.
 */
package welmeto.cloud;

import com.google.appengine.api.utils.SystemProperty;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * @exclude
 */

public class GAEBillingClient extends CloudBillingClient implements IPerRequestReportingClient
  {
  public GAEBillingClient()
    {
    // Starts the clock at construction, so the first report can come an hour later at the
    // earliest.
    lastBillingEvent = System.currentTimeMillis();
    }

  @Override
  protected Object []getBillingArguments()
    {
    String appId = SystemProperty.applicationId.get();
    String appVersion = SystemProperty.applicationVersion.get();
    String extraInfo = "APP: " + appId + ", v: " + appVersion;

    long timeNow = System.currentTimeMillis();
    // Whole hours only: 9,000,000 ms elapsed gives 2, and resetting lastBillingEvent below drops
    // the extra half hour.
    int intervals = (int) Math.floor( ( timeNow - lastBillingEvent ) / ( 1000 * 60 * 60 ) );

    lastBillingEvent = timeNow;

    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Reporting cloud usage: SubscriptionID- " + subscriptionId + ", intervals- " + intervals + ", app info- " + extraInfo );

    return new Object[]{ subscriptionId, emailAddress, intervals, extraInfo };
    }

  @Override
  protected String getBillingServerMethodName()
    {
    return "ChargeForAnHourGoogle";
    }

  public void processPerRequestBilling()
    {
    super.checkBilling();
    }
  }
