/*
 * Bills an EC2 instance hourly: the constructor starts a daemon thread that wakes once an hour and
 * calls checkBilling on the shared client. The hour is timed by that sleep, because canBillNow
 * here always allows billing. Instance type, id and hostname come from instance metadata and are
 * cached after the first successful lookup.
 */
package welmeto.cloud;

import java.io.IOException;

import welmeto.util.AmazonUtil;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * @exclude
 */

public class AmazonBillingClient extends CloudBillingClient implements Runnable
  {  
  private String instanceType = null;
  private String instanceId = null;
  private String hostname = null;
  /**
   * Created with this object as its task and started in the constructor, so building the client
   * starts the hourly loop.
   */
  private Thread billingThread = new Thread( this );

  public AmazonBillingClient()
    {
    billingThread.setDaemon( true );
    billingThread.start();
    }

  @Override
  protected Object[] getBillingArguments()
    {
    try
      {
      if( instanceType == null )
        instanceType = AmazonUtil.getMetaData( "instance-type" );

      if( instanceId == null )
        instanceId = AmazonUtil.getMetaData( "instance-id" );

      if( hostname == null )
        hostname = AmazonUtil.getMetaData( "hostname" );

      if( Log.isLogging( ILoggingConstants.INFO ) )
        Log.log( ILoggingConstants.INFO, "Reporting EC2 cloud usage: SubscriptionID - " + subscriptionId );

      String extraInfo = "InstanceID: " + instanceId + ", Host: " + hostname;

      Object args[] = { subscriptionId, emailAddress, instanceType, extraInfo };

      return args;
      }
    catch( IOException e )
      {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
        Log.log( ILoggingConstants.EXCEPTION, e );
      }

    // Reached only when a metadata read throws; any fields fetched before the failure stay cached
    // for the next attempt.
    return null;
    }

  @Override
  protected String getBillingServerMethodName()
    {
    return "ChargeForAnHourAmazon";
    }

  @Override
  protected boolean canBillNow()
    {
    return true;
    }

  public void run()
    {
    while( true )
      {
      try
        {
        // One hour: 1000 * 60 * 60 = 3,600,000 ms.
        Thread.sleep( 1000 * 60 * 60 );
        // Goes through getInstance, so it acts on whichever client the singleton is; any throwable
        // is swallowed so the loop keeps running.
        getInstance().checkBilling();
        }
      catch( Throwable e )
        {
        }
      }
    }
  }
