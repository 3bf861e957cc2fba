/*
 * Base for per-platform cloud billing clients that report usage to a remote billing server.
 * getInstance picks one subclass from the startup mode, and initialize records the subscription.
 * Then checkBilling asks canBillNow and, if allowed, processBilling sends the subclass's arguments
 * to the server method the subclass names. Replies update valid and lastError, which callers read
 * through isValid and getError.
 */
package welmeto.cloud;

import welmeto.client.Fault;
import welmeto.client.Responder;
import welmeto.client.WelmetoClient;
import welmeto.config.StartUpMode;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * @exclude
 */

  public abstract class CloudBillingClient
  {
  private static final String GATEWAY_URL = "http://billing.example/downloadmanager/welmeto.aspx";
  /**
   * System property with another address of the billing gateway (e.g. a stand-in on this machine).
   */
  public static final String GATEWAY_URL_PROPERTY = "welmeto.billing.url";
  private static CloudBillingClient singleton;

  private boolean valid = false;
  protected String subscriptionId;
  protected String emailAddress;
  /**
   * Keeps this text until initialize clears it.
   */
  protected String lastError = "Cloud Billing has not been initialized due to missing configuration";
  private boolean processingBilling;
  /**
   * The base class only reads this; subclasses that bill by elapsed time set it when they build
   * their arguments.
   */
  protected long lastBillingEvent;

  protected abstract Object[] getBillingArguments();

  protected abstract String getBillingServerMethodName();

  protected boolean canBillNow()
    {
    long timeNow = System.currentTimeMillis();

    // True only once a full hour has passed since lastBillingEvent, that is 3,600,000 ms or more.
    if( timeNow - lastBillingEvent >= 1000 * 60 * 60 )
      {
      synchronized( this )
        {
        if( timeNow - lastBillingEvent < 1000 * 60 * 60 )
          return false;

        return true;
        }
      }

    return false;
    }

  public static CloudBillingClient getInstance()
    {
    if( singleton == null )
      {
      // Modes are tried in this order and the first match wins; if none matches, the result is
      // null.
      if( StartUpMode.isGAE( 3 ) )
        singleton = new GAEBillingClient();
      else if( StartUpMode.isAMAZON() )
        singleton = new AmazonBillingClient();
      else if(StartUpMode.isHEROKU())
        singleton = new HerokuBillingClient();
      }

    return singleton;
    }

  public void initialize( String subscriberID, String emailAddress )
    {
    // A second call throws, so the subscription can be set only once per instance.
    if( subscriptionId != null )
      throw new IllegalArgumentException( "Subscriber ID has already been initialized" );

    valid = true;
    lastError = "";
    subscriptionId = subscriberID;
    this.emailAddress = emailAddress;
    }

  public void checkBilling()
    {
    if( Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Checking billing for " + subscriptionId );

    // Billing is skipped before initialize, and while an earlier processBilling on this instance
    // is still running.
    if( subscriptionId == null || processingBilling )
      return;

    if( canBillNow() )
      {
      processingBilling = true;
      processBilling();
      processingBilling = false;
      }
    }

  public boolean isValid()
    {
    return valid;
    }

  public String getError()
    {
    return lastError;
    }

  public void processBilling()
    {
    // The system property, if set, overrides the built-in gateway address.
    WelmetoClient welmetoClient = new WelmetoClient( System.getProperty( GATEWAY_URL_PROPERTY, GATEWAY_URL ) );

    try
      {
      Object []args = getBillingArguments();

      welmetoClient.invoke( "Welmeto.Cloud.CloudBillingServer", getBillingServerMethodName(), args, new Responder()
      {
      @Override
      public void responseHandler( Object value )
        {
        // The response is read as an array whose first element's text is parsed as a boolean; any
        // text other than "true", ignoring case, marks the client invalid.
        valid = Boolean.parseBoolean( ( (Object[]) (Object[]) value )[0].toString() );

        if( !valid )
          {
          lastError = "Billing server reported an error. Check the billing manager at: http://billing.example/products/welmeto-for-cloud/billing-manager.html";

          if( Log.isLogging( ILoggingConstants.ERROR ) )
            Log.log( ILoggingConstants.ERROR, lastError );
          }
        }

      @Override
      public void errorHandler( Fault fault )
        {
        // A fault leaves the client valid and only records and logs the message.
        valid = true;
        lastError = "Billing server reported an error: " + fault.getMessage();

        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, lastError );
        }
      } );
      }
    catch( Exception e )
      {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, "Unable to invoke cloud billing manager. Error is: " + e.getMessage(), e );
      }
    }
  }
