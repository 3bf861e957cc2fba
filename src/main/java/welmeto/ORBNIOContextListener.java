/*
 * Starts a second, embedded Jetty server when the servlet context starts, unless the host
 * container's context class name contains "jetty". That server serves the same web application
 * directory at the root path. It is stopped and destroyed when the context is destroyed. The
 * server field carries the instance between the two callbacks.
 */
package welmeto;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.HandlerList;
import org.mortbay.jetty.webapp.WebAppContext;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ORBNIOContextListener implements ServletContextListener
 {

    /**
     * Assigned only in contextInitialized; it stays null when the host is Jetty, and
     * contextDestroyed then does nothing.
     */
    private Server server;

    public void contextDestroyed( ServletContextEvent servletContextEvent )
     {
       if( server != null && server.isStarted() )
        {
          try
           {
             server.stop();
           }
          catch( Exception e )
           {
             Log.log( ILoggingConstants.ERROR, "Error during stopping nio web server", e );
           }

          // destroy still runs when stop threw, because that exception is caught and only logged.
          server.destroy();
        }
     }

    public void contextInitialized( ServletContextEvent servletContextEvent )
     {
       if( servletContextEvent.getServletContext().getClass().toString().indexOf( "jetty" ) == -1 )
	     {
          // This default is kept when the WebORBNIOPort init parameter is missing, empty or not a
          // number; for example "abc" logs a parse error and the server still starts on 2040.
          int port = 2040;

          String webORBNIOPort = servletContextEvent.getServletContext().getInitParameter( "WebORBNIOPort" );

          if( webORBNIOPort != null && webORBNIOPort.length() > 0 )
           {
             try
              {
                port = Integer.parseInt( webORBNIOPort );
              }
             catch( NumberFormatException e )
              {
                Log.log( ILoggingConstants.ERROR, "Unable to parse welmeto nio port " + webORBNIOPort, e );
              }
           }

          try
           {
             server = new Server( port );

             // The webapp is rooted at the host context's real path for "/", so both servers serve
             // the same files.
             WebAppContext webapp = new WebAppContext( servletContextEvent.getServletContext().getRealPath( "/" ), "/" );

             HandlerList hl = new HandlerList();
                         hl.setHandlers( new Handler[]{ webapp } );
                         server.setHandler( hl );
                         server.start();

           }
          catch( Throwable e )
           {
             // Any startup failure, such as the port being in use, is only logged and the host
             // context keeps running; contextDestroyed then skips the unstarted server because
             // isStarted is false.
             Log.log( ILoggingConstants.ERROR, "Unable to start nio web server on port " + port, e );
           }
	     }
     }
 }
