/*
 * On startup it records the application's real root path and loads the server configuration from
 * the servlet context; a configuration failure is printed and logged but does not stop the
 * application. On shutdown it runs a billing check only when StartUpMode.isGAE(1) is true.
 */
package welmeto;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import welmeto.cloud.CloudBillingClient;
import welmeto.config.ORBServerConfig;
import welmeto.config.StartUpMode;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ORBServletContextListener implements ServletContextListener {

  public void contextInitialized(ServletContextEvent ce) {
    Paths.setWelmeToPath(ce.getServletContext().getRealPath("") );

    try {
      ORBServerConfig.config(ce.getServletContext());
    }
    catch ( Exception exception ) {
      exception.printStackTrace();
      Log.log(ILoggingConstants.ERROR, "error configuring WelmeTo " + exception.toString() );
    }
  }

  public void contextDestroyed(ServletContextEvent ce) {
    if (StartUpMode.isGAE(1))
      CloudBillingClient.getInstance().checkBilling();
  }
}
