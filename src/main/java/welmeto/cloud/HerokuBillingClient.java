/*
 * Bills a Heroku application per request. Like the App Engine client, it reports the whole hours
 * elapsed since the last report. Each report is tagged with the server name taken from the first
 * request that reaches processPerRequestBilling.
 */
package welmeto.cloud;

import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * @exclude
 */

public class HerokuBillingClient extends CloudBillingClient implements IPerRequestReportingClient
  {
  private String hostname = null;

  public HerokuBillingClient()
    {
    // Starts the hourly clock at construction, so nothing is billed within the first hour.
    lastBillingEvent = System.currentTimeMillis();
    }

  @Override
  protected Object []getBillingArguments()
    {
    String extraInfo = hostname;

    long timeNow = System.currentTimeMillis();
    int intervals = (int) Math.floor( ( timeNow - lastBillingEvent ) / ( 1000 * 60 * 60 ) );

    lastBillingEvent = timeNow;

    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Reporting cloud usage: SubscriptionID- " + subscriptionId + ", intervals- " + intervals + ", app info- " + extraInfo );

    return new Object[]{ subscriptionId, emailAddress, intervals, extraInfo };
    }

  @Override
  protected String getBillingServerMethodName()
    {
    return "ChargeForAnHourHeroku";
    }

  public void processPerRequestBilling()
    {
    if( hostname == null )
       hostname = ThreadContext.getHttpRequest().getServerName();

    super.checkBilling();
    }
  }
