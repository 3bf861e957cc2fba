/*
 * Turns HTTP requests into messages, dispatches them and writes the serialized reply, and serves
 * static console files for requests that do not look like remoting calls. service binds the
 * session, request and response to ThreadContext, builds a Message through the protocol registry,
 * checks optional credentials, waits on cluster synchronization when enabled and hands the message
 * to Dispatchers. deliverResponse serializes through the message's formatter, may compress the
 * bytes, and counts failed writes per session so that session can be invalidated. Console lookups
 * share a check rejecting ".." segments and WEB-INF or META-INF.
 */
package welmeto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import welmeto.cloud.CloudBillingClient;
import welmeto.cloud.IPerRequestReportingClient;
import welmeto.cluster.Cluster;
import welmeto.cluster.synchronization.FreezeHandler;
import welmeto.config.ClusterConfig;
import welmeto.config.CrossOriginConfig;
import welmeto.config.GeneralSettingsConfig;
import welmeto.config.ORBServerConfig;
import welmeto.config.StartUpMode;
import welmeto.dispatch.Dispatchers;
import welmeto.exceptions.AdaptingException;
import welmeto.exceptions.ServiceException;
import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.protocols.UnknownRequestFormatException;
import welmeto.security.Credentials;
import welmeto.security.IAuthenticationHandler;
import welmeto.security.ISecuredResource;
import welmeto.security.WelmeToAuthenticationException;
import welmeto.util.AmazonUtil;
import welmeto.util.ClassLoaders;
import welmeto.util.StreamReader;
import welmeto.util.ThreadContext;
import welmeto.util.Upload;
import welmeto.util.license.LicenseManager;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.CommandMessage;
import welmeto.writer.IProtocolFormatter;
import welmeto.writer.MessageWriter;

public final class ORBServlet extends HttpServlet implements ILoggingConstants,
      ISecuredResource
 {
   private static final long serialVersionUID = 1L;

   /**
    * Printed from init unless the license reports OEM.
    */
   private static String PRODUCTINFO_COPYRIGHT = "WelmeTo Integration Server "
         + ORBInfo.getVersionString() + " (c) 2003-2012 Sample Vendor Ltd. \n";
   private IAuthenticationHandler authenticationHandler;

   private static final String consoleHomePage = "weborbconsole.html";

   /**
    * Static and overwritten by each init call, so it holds the path of the most recently
    * initialized instance; getContextPath returns null before any init.
    */
   public static String contextPath;

  public static String getContextPath()
  {
    return contextPath;
  }

  public void init(ServletConfig servletConfig ) throws ServletException
    {
      try
        {
          contextPath = servletConfig.getServletContext().getContextPath();


          //print copyright unless the license is OEM
          boolean isOEM = LicenseManager.getInstance(4).getLicenseInfo().isOEM;
          if (!isOEM)
          {
            System.out.print(PRODUCTINFO_COPYRIGHT);
          }

          ORBInfo.tagStartTime();
          ORBServerConfig.setServletConfig(servletConfig);
        }
      catch (Exception exception)
        {
          exception.printStackTrace();
          // Failure here aborts init, so the shutdown hook, Amazon deployment, dynamic service
          // setup and cluster startup below do not run.
          throw new ServletException("error configuring WelmeTo"+
                            ": "+exception.toString() );
        }

      LicenseManager.getInstance(4);

      try
       {
         // register shutdown hook to notify shutdown listeners
         Runtime.getRuntime().addShutdownHook( ORBShutdown.getInstance() );
       }
      catch( Throwable th )
       {
         // A second init registers the same singleton thread, which Runtime rejects with
         // IllegalArgumentException; that failure, like a hook refused during JVM shutdown, is
         // only logged and init continues.
         if( Log.isLogging( ERROR ) )
          Log.log( ERROR, "unable to register shutdown hook" );
       }

      if (StartUpMode.isAMAZON())
        {
          try
          {
            AmazonUtil.deployJars();
          }
          catch (IOException e)
          {
            // A failed deployment only logs under DEPLOYMENT; startup carries on.
            if (Log.isLogging(ILoggingConstants.DEPLOYMENT))
            {
              Log.log(ILoggingConstants.DEPLOYMENT, "Failed deploy user data.");
              Log.log(ILoggingConstants.DEPLOYMENT, e.getMessage());
            }
          }
        }

      ORBServerConfig.getORBConfig().configureFlexDynamicService();

      if (ClusterConfig.isClusterEnabled())
        Cluster.scheduleClusterForStartUp();
    }

   @Override
    public void service(HttpServletRequest request,HttpServletResponse response)
      throws ServletException, IOException
    {
      // Multipart bodies go to Upload first; an upload failure is logged and the request still
      // continues through the console check and the normal path below.
      if (request.getContentType() != null && request.getContentType().indexOf("multipart/form-data") != -1)
      {
        try
        {
          new Upload().upload(request);
        }
        catch (Exception e)
        {
          if (Log.isLogging(EXCEPTION))
          {
            Log.log(EXCEPTION, e.getMessage());
          }
        }
      }
      // Cross-origin headers are set before the branch, so console resources get them as well.
      CrossOriginConfig.setResponseHeaders(request, response);
      if (isConsoleRequest(request))
        {
          serveConsoleResource( request, response );
          return;
        }

      // Creates a session when none exists, so each remoting request has one for ThreadContext and
      // for the closed-connection counter.
      HttpSession session = request.getSession(true);
      
      // Dispatch and credential code further down read these thread locals; they stay set until
      // the next request on this thread overwrites them.
      ThreadContext.httpSession.set(session);
      ThreadContext.httpRequest.set(request);
      ThreadContext.httpResponse.set(response);
      ThreadContext.context.set(request);

      // per-request billing
      if (CloudBillingClient.getInstance() instanceof IPerRequestReportingClient)
        ((IPerRequestReportingClient)CloudBillingClient.getInstance()).processPerRequestBilling();

      String contentType = request.getContentType();

      if ( Log.isLogging( INFO ) )
       {
         Log.log( INFO, "Received request for " + request.getRequestURI() );
         Log.log( INFO, "Content type - " + contentType );
         Log.log( INFO, "Session - " + ( session != null? session.getId() : " undefined" ) );
       }

    // A command parameter first triggers a subscribe to the AMF streaming destination for the
    // given DSId; the normal message is still built and dispatched afterwards.
    if ( request.getParameter( "command" ) != null )
       {
         CommandMessage commandMessage = new CommandMessage();
         commandMessage.destination = "AMFStreamingDestination";
         commandMessage.operation = CommandMessage.SUBSCRIBE_OPERATION;
         commandMessage.headers = new Hashtable();
         commandMessage.headers.put( "DSEndpoint", "my-stream-polling-amf" );
         commandMessage.headers.put( "DSId", request.getParameter( "DSId" ) );

         commandMessage.execute( null );
       }

      Message message;

      try
       {
          // The registry picks the protocol from the request; an unrecognized format is answered
          // with a console resource instead of an error reply.
          message = ORBServerConfig.getORBConfig().getProtocolRegistry().buildMessage( request );
       }
      catch( UnknownRequestFormatException exception )
       {
         if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, exception.getMessage() );

         serveConsoleResource( request, response );
         return;
        }

      if ( Log.isLogging( INFO ) )
        {
          Log.log( INFO, "Request has been successfully parsed." );
          Log.log( INFO, "Dispatching request." );
        }

      try
       {
         // An authentication failure goes back to the client as an /onStatus reply carrying the
         // exception, and dispatch is skipped.
         processCredentials( message );
       }
      catch( WelmeToAuthenticationException exception )
       {
         if ( Log.isLogging( ERROR ) )
           Log.log( ERROR, "Error processing user credentials", exception );
         message.setResponseBodyData( exception );
         message.setResponseURI( "/onStatus" );
         deliverResponse( message, request, response );
         return;
       }

       if ( ClusterConfig.isClusterEnabled() )
         {
           try
            {
             // With clustering on, the request waits at the freeze handler; an interruption is
             // logged and dispatch proceeds anyway.
             FreezeHandler.passSynchronization( message );
            }
           catch( InterruptedException e )
            {
              if ( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, e );
            }
         }
      try
      {
         // false means no dispatcher took the message; that case is answered with a
         // ServiceException at /onStatus rather than an HTTP error status.
         if( Dispatchers.dispatch( message ) )
         {
           long start = System.currentTimeMillis();

          deliverResponse( message, request, response );

          if ( Log.isLogging( INSTR ) )
            Log.log( INSTR, "Serialized response in " + ( System.currentTimeMillis() - start ) + " ms" );
        }
        else
        {
          String errorMessage ="None of the dispatchers were able to handle the request.";
            if( Log.isLogging( ERROR ) )
              Log.log( ERROR, errorMessage );

          message.setResponseBodyData( new ServiceException( errorMessage ) );
          message.setResponseURI( "/onStatus" );

          deliverResponse( message, request, response );
        }
      }
      catch (Throwable t)
      {
         // Failures from dispatch or delivery are only logged; no reply body is written for them
         // here.
         if( Log.isLogging( EXCEPTION ) )
            Log.log( EXCEPTION, "Exception during message dispatching: " + t.getMessage(), t );

      }
     
      // Cleared so the next request served by this thread does not see this request's config or
      // properties.
      ThreadContext.runtimeConfig.set(null);
      ThreadContext.properties.remove();

    }

   /**
    * Reads the optional Credentials header as a map with userid and password keys, lets the
    * configured authentication handler reject them by throwing, and only then stores them as
    * caller credentials. With no header, or when the value cannot be adapted to a Map, the caller
    * credentials stay null and the request runs without them.
    */
   private void processCredentials( Message message ) throws WelmeToAuthenticationException
   {
          // credentials of an earlier request served on this thread must not carry over
          ThreadContext.setCallerCredentials( null );
          Header credentialHeader = message.getHeader( "Credentials" );

          if( credentialHeader == null )
            return;

          try
          {
                Map credentials = (Map) credentialHeader.getValue().adapt( Map.class );

                String userid = (String) credentials.get( "userid" );
                String password = (String) credentials.get( "password" );

                IAuthenticationHandler authenticationHandler = ORBServerConfig.getORBConfig().getSecurity().getAuthenticationHandler();
                // With no handler configured, the credentials are stored without any check.
                if (authenticationHandler != null) {
                    authenticationHandler.checkCredentials( userid, password, message );
                }

                Credentials creds = new Credentials( userid, password );
                ThreadContext.setCallerCredentials( creds );
          }
          catch (AdaptingException exception)
          {
                exception.printStackTrace();
          }
   }

   private void deliverResponse(Message message, HttpServletRequest request, HttpServletResponse response) throws IOException
 {
   if ( Log.isLogging( INFO ) )
     Log.log( INFO, "Starting response serialization" );

   IProtocolFormatter formatter = message.getFormatter();

   // The content type comes from the formatter and is set before any bytes are produced.
   response.setContentType( formatter.getContentType() );

   byte[] responseArray = null;

   try
    {
      // writeObject fills the formatter's buffer and getBytes reads it back.
      MessageWriter.writeObject( message, formatter );

      responseArray = formatter.getBytes();
    }
   catch( Throwable exception )
    {
      // On failure the reply becomes a ServiceException at body index 0 and is serialized again;
      // if that also fails, the client gets a bare 500.
      message.setCurrentBody( 0 );
      message.setResponseBodyData( new ServiceException( exception ) );
      message.setResponseURI( "/onStatus" );

      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, "exception while serializing response" +  exception.getMessage(), exception );

      try
      {
        // the error body set above is written in place of the reply that failed
        formatter.cleanup();
        MessageWriter.writeObject( message, formatter );
        responseArray = formatter.getBytes();
      }
      catch( Exception again )
      {
        response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        return;
      }
    }
   finally
   {
     // cleanup runs on every path, including the 500 return, after the bytes have been copied out.
     formatter.cleanup();
   }
    GeneralSettingsConfig config = ORBServerConfig.getORBConfig().getGeneralSettingsConfig();

    int threshold = config.getThreshold();

    try
    {
        boolean bytesWritten = false;

        // A threshold of 0 compresses every reply; otherwise only replies of at least that size,
        // so with 1024 a 1000-byte reply goes out plain. The client's Accept-Encoding must also
        // contain the configured algorithm name.
        if( threshold == 0 || responseArray.length >= threshold )
        {
            String acceptedEncodings = request.getHeader( "Accept-Encoding" );

            if( acceptedEncodings != null )
            {
                String acceptedEncoding = acceptedEncodings.toLowerCase();

                // Only the configured algorithm is ever used; a client that accepts only the other
                // one receives the uncompressed body.
                if( acceptedEncoding.contains( "gzip" ) && config.getAlgorithm().equalsIgnoreCase( "gzip" ) )
                {
                    response.setHeader( "Content-Encoding", "gzip" );

                    // Closing the compressing stream writes its trailer and closes the servlet
                    // output stream; no Content-Length is set here because the compressed size is
                    // not known in advance.
                    OutputStream outputStream = new GZIPOutputStream( response.getOutputStream() );

                    outputStream.write( responseArray );
                    outputStream.flush();
                    outputStream.close();

                    bytesWritten = true;
                }

                else if( acceptedEncoding.contains( "deflate" ) && config.getAlgorithm().equalsIgnoreCase( "deflate" ) )
                {
                    response.setHeader( "Content-Encoding", "deflate" );

                  OutputStream outputStream = new DeflaterOutputStream( response.getOutputStream() );

                    outputStream.write( responseArray );
                    outputStream.flush();
                    outputStream.close();

                    bytesWritten = true;
                }
            }
        }

      if( !bytesWritten )
      {
          // The uncompressed path sets an exact Content-Length from the array before writing.
          response.setContentLength( responseArray.length );
          response.getOutputStream().write( responseArray );
         response.flushBuffer();
    }
   }
   catch( Exception eofException )
    {
      // Any write failure is treated as a closed connection and counted against the session.
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to deliver response as the connection is closed" );

      handleAbnormalTermination();
    }
  }

   /**
    * Counts closed-connection failures in the SESSION_TERM_COUNT session attribute and invalidates
    * the session when the count equals the configured termination count; with 3, the third failure
    * invalidates it. A count of 0 or less never invalidates. An IllegalStateException from a
    * session that is already invalidated ends the check with an info log.
    */
   private void handleAbnormalTermination()
   {
     if( Log.isLogging( INFO ) )
       Log.log( INFO, "Connection is closed. Attempting to invalidate the session" );

     int termCount = ORBServerConfig.getORBConfig().getGeneralSettingsConfig().getSessionTerminationCount();

     try
     {
       Integer currentCount = ( Integer ) ThreadContext.getHttpSession().getAttribute( "SESSION_TERM_COUNT" );

       if( currentCount == null )
         currentCount = 1;
       else
         currentCount += 1;

       ThreadContext.getHttpSession().setAttribute( "SESSION_TERM_COUNT", currentCount );

       // Equality rather than >= means invalidation is tried once, on the failure that reaches the
       // count.
       if( termCount > 0 && termCount == currentCount )
       {
         try
         {
           ThreadContext.getHttpSession().invalidate();
         }
         catch( Throwable t )
         {
           if( Log.isLogging( EXCEPTION ) )
             Log.log( EXCEPTION, "Unable to invalidate the session due to exception", t );
         }
       }
     }
     catch( IllegalStateException exception )
     {
       if( Log.isLogging( INFO ) )
         Log.log( INFO, "Unable to check for session invalidation condition" );
     }
  }

    public void handleConsoleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      String pathInfo = request.getPathInfo();
      String queryString = request.getQueryString();

      if (pathInfo != null && !pathInfo.equals("/"))
      {
        if (pathInfo.toLowerCase().endsWith(".swf") && (queryString == null || queryString.indexOf("ORBURL=") == -1))
        {
            if (queryString == null)
              queryString = "?";
            else
              queryString += "&";


            String orbURL = getWebORBURL(request);

            if (orbURL.endsWith("/") && pathInfo.startsWith("/"))
              orbURL += pathInfo.substring(1);
            else
              orbURL += pathInfo;

            response.sendRedirect(orbURL + queryString + "ORBURL=" + orbURL);
        }
        else
        {
          try
          {
            byte resourceBytes[];
            ServletContext servletContext = ORBServerConfig.getServletContext();

            String contentType = servletContext.getMimeType(pathInfo);

            if (contentType != null)
              response.setContentType(contentType);

           // Backslashes become slashes before the restriction check, so "..\" segments are caught
           // too.
           pathInfo = pathInfo.replace('\\', '/');

            if (!pathInfo.startsWith("/"))
              pathInfo = "/" + pathInfo;

            if (isRestrictedPath(pathInfo))
            {
              response.sendError(HttpServletResponse.SC_NOT_FOUND);
              return;
            }

            InputStream is = servletContext.getResourceAsStream(pathInfo);

            if (is == null)
            {
              // not found in the servlet context, load it through the class loaders
              if (pathInfo.startsWith("/"))
                pathInfo = pathInfo.substring(1);

              // Both separator styles become the platform separator for the class loader lookup.
              pathInfo = pathInfo.replace('/', File.separatorChar);
              pathInfo = pathInfo.replace('\\', File.separatorChar);

              resourceBytes = ClassLoaders.loadResourceBytes(pathInfo);
            }
            else
            {
              resourceBytes = StreamReader.readStream(is);
            }

            response.getOutputStream().write(resourceBytes);
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
      else
      {
        handleConsoleRedirect(request, response);

      }
    }
    
    /**
     * Performs the same lookup as handleConsoleRequest, without the .swf redirect: servlet context
     * first, then class loaders. A missing file or other failure is logged and the response is
     * left empty. A null request is treated as the root path, which redirects to the console home
     * page.
     */
    private void serveConsoleResource( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
      String pathInfo="/";
      if(request != null)
      {
        pathInfo= request.getPathInfo();
      }      

      if (pathInfo != null && !pathInfo.equals("/"))
      {        
        // Paths ending in this name return an empty response without any lookup.
        if(pathInfo.endsWith("flavicon.ico"))
          return;

        try
        {
          byte resourceBytes[];
          ServletContext servletContext = ORBServerConfig.getServletContext();

          String contentType = servletContext.getMimeType(pathInfo);

          if (contentType != null)
            response.setContentType(contentType);

          pathInfo = pathInfo.replace('\\', '/');

          if (!pathInfo.startsWith("/"))
            pathInfo = "/" + pathInfo;

          if (isRestrictedPath(pathInfo))
          {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
          }

          InputStream is = servletContext.getResourceAsStream(pathInfo);

          if (is == null)
          {
            // not found in the servlet context, load it through the class loaders
            if (pathInfo.startsWith("/"))
              pathInfo = pathInfo.substring(1);

            pathInfo = pathInfo.replace('/', File.separatorChar);
            pathInfo = pathInfo.replace('\\', File.separatorChar);

            resourceBytes = ClassLoaders.loadResourceBytes(pathInfo);
          }
          else
          {
            resourceBytes = StreamReader.readStream(is);
          }

          response.getOutputStream().write(resourceBytes);
		    }
       catch (FileNotFoundException e)
       {
        if(Log.isLogging(ILoggingConstants.EXCEPTION))
         Log.log(ILoggingConstants.EXCEPTION, e.getMessage() + " Please check existance of this file.");
      }
      catch (Throwable t)
      {
        if(Log.isLogging(ILoggingConstants.EXCEPTION))
            Log.log(ILoggingConstants.EXCEPTION, t.getMessage());
      }
    }
    else
    {
      pathInfo=pathInfo+consoleHomePage;
      handleConsoleRedirect(request,response);
    }
        
   }

    private void handleConsoleRedirect(HttpServletRequest request,
                                       HttpServletResponse response)
            throws ServletException, IOException
    {
      response.getWriter().print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">" +
                                 "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0;URL=" + getWebORBURL(request) +consoleHomePage+
                                 "\"></head><body></body></html>");
    }

    private String getWebORBURL(HttpServletRequest request)
    {
      int port = request.getServerPort();
      String contextPath = request.getContextPath();
      if (!contextPath.startsWith("/"))
         contextPath = "/" + contextPath;
      if (!contextPath.endsWith("/"))
        contextPath += "/";

      return("http://" + request.getServerName() + ":" + port + contextPath);
    }

    /**
     * Rejects any ".." segment anywhere, and a first real segment equal to WEB-INF or META-INF in
     * any letter case. Empty and "." segments are skipped, so /./WEB-INF/x and //meta-inf are
     * restricted, while /app/WEB-INF is not.
     */
    private static boolean isRestrictedPath(String path)
    {
      String firstSegment = null;

      for (String segment : path.split("/"))
      {
        if (segment.length() == 0 || segment.equals("."))
          continue;

        if (segment.equals(".."))
          return true;

        if (firstSegment == null)
          firstSegment = segment;
      }

      return firstSegment != null && (firstSegment.equalsIgnoreCase("WEB-INF") || firstSegment.equalsIgnoreCase("META-INF"));
    }

    private boolean isConsoleRequest(HttpServletRequest request)
    {
      String contentType = request.getContentType();

      // A missing content type always counts as a console request, even with a command parameter.
      // Otherwise the request is a console request only when it has no command parameter, its type
      // is not exactly application/x-amf, and it contains none of wolf/xml, application/xml or
      // application/json; a text/plain POST is therefore a console request.
      return contentType == null || (!(request.getParameter( "command" ) != null ||
              contentType.equalsIgnoreCase( "application/x-amf" ) ||
              contentType.toLowerCase().contains("wolf/xml") ||
              contentType.toLowerCase().contains("application/xml") ||
              contentType.toLowerCase().contains("application/json") ));
    }

    public String getResourceID()
    {
      return "WelmeTo Servlet";
    }
   }
