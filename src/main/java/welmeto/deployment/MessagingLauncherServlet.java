/*
 * Starts the messaging module's Spring web application context when the servlet container
 * initializes this servlet, and closes it again on destroy. The servlet serves no requests itself;
 * ctx and contextLoader carry the context from init to destroy.
 */
package welmeto.deployment;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
The class allows to run messaging module as part of the WAR file.*/
public class MessagingLauncherServlet extends HttpServlet {
    private ConfigurableWebApplicationContext ctx;
    private ContextLoader contextLoader;

    /**
    * Starts the Spring web application context and registers it as the "default.context" singleton.
    */
    public void init(ServletConfig servletConfig) throws ServletException {

        // Set before the context loads, so configuration resolved during startup sees the WAR
        // deployment type.
        System.setProperty("red5.deployment.type", "war");
        try
        {
            contextLoader = new ContextLoader();
            // Spring's ContextLoader builds the root context from the servlet context's
            // parameters, such as contextConfigLocation, and stores it as a servlet context
            // attribute.
            ctx = (ConfigurableWebApplicationContext) contextLoader.initWebApplicationContext(servletConfig.getServletContext());

            ConfigurableBeanFactory factory = ctx.getBeanFactory();
            factory.registerSingleton("default.context", ctx);
        }       
        catch (Throwable e)
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, "Messaging module failed to start", e);
            // UnavailableException tells the container this servlet cannot be used; the failure is
            // logged first because only its text goes into the message.
            throw new UnavailableException("Messaging module failed to start: " + e);
        } 
    }

    /**
     * Left empty, so any request mapped here gets an empty response.
     */
    public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    }

    /**
     * Closes the Spring web application context started in init.
     */
    public void destroy() {
        // Both are null when init failed, and then there is nothing to close.
        if (contextLoader != null && ctx != null) {
            contextLoader.closeWebApplicationContext(ctx.getServletContext());
        }
        super.destroy();
    }
}
