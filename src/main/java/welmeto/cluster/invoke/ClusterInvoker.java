package welmeto.cluster.invoke;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import welmeto.ORBServlet;
import welmeto.cluster.Cluster;
import welmeto.config.ClusterConfig;
import welmeto.config.HerokuConfig;
import welmeto.config.StartUpMode;
import welmeto.util.ThreadContext;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.v3types.V3Message;

/**
 * The class is responsible for communication between node in the cluster.
 * It takes a responsibility for messages forwarding to all WelmeTo
 * instances defined in the cluster.
 *
 */
public class ClusterInvoker
{
   /**
    * The cluster invoker settings.
    */
   public static final String REPUBLISHED_MESSAGE_LABEL = "welmeto-republish-marker";
   /**
    * The cluster invoker settings.
    */
   public static final String DISTRIBUTED_INVOKE_LABEL = "welmeto-distributed-invoke-marker";
   public static final String REPLICATION_MESSAGE = "replication-message";

   /**
    * Runs once at class load, so only clients the factory creates afterwards get the default error
    * listener attached.
    */
   static
   {
      // Set handlers for processing errors in clustering
      ClusterWelmetoClientFactory.setDefaultEventListener( new DefaultErrorEventListener() );
   }

   /**
    * This class is a "utility class" and should not be instantiated
    */
   private ClusterInvoker()
   {
   }

   /**
    * Invoke a method without interest in the result.
    *
    * @param className  class name
    * @param methodName method name
    * @param args       method arguments
    */
   public static void invoke( String className, String methodName, Object[] args )
   {
      invoke( className, methodName, args, null );
   }

   /**
    * Invokes a method for the specified class and passes params to it. responseHandler and errorHandler will be invoked on success/error
    *
    * @param className  class name
    * @param methodName method name
    * @param args       method arguments
    * @param responder  responder object which will be notified about success/error
    */
   public static void invoke( String className, String methodName, Object[] args, IClusterResponder responder )
   {
      // Null request headers make the full overload create a fresh map before adding the invoke
      // marker.
      invoke( className, methodName, args, null, null, responder );
   }

   /**
    * Invokes a method for the specified class and passes params to it. responseHandler and errorHandler will be invoked on success/error
    *
    * @param className      class name
    * @param methodName     method name
    * @param args           method arguments
    * @param requestHeaders request headers. key - header label and value - header value.
    * @param messageHeaders message headers
    * @param responder      responder object which will be notified about success/error
    */
   public static void invoke( String className, String methodName, Object[] args, Map<String,String> requestHeaders, Hashtable messageHeaders, IClusterResponder responder )
   {
      // A fresh map lets the marker always be added; a caller-supplied map is changed in place and
      // keeps the marker afterwards.
      if( requestHeaders == null )
         requestHeaders = new HashMap<String,String>();

      // isDistributedInvoke checks this same label for the exact value "true".
      requestHeaders.put( DISTRIBUTED_INVOKE_LABEL, "true" );
      // The port comes from ClusterConfig and is used for every node, whereas republish and
      // sendMessage take it from the cluster instance.
      int port = ClusterConfig.getPort();
      Cluster cluster = Cluster.getInstance();
      // Without a cluster instance the call is dropped and the responder is never notified.
      if( cluster != null )
      {
         Set<String> nodes = cluster.getNodeList();
         // Nodes are called one after another on this thread; the client catches every Exception
         // from invoke, so one failing node does not stop the loop.
         for( String node : nodes )
         {
            ClusterWelmetoClient client = ClusterWelmetoClientFactory.getClient( node, port );
            client.invoke( className, methodName, args, requestHeaders, messageHeaders, responder );
         }
      }
   }

   /**
    * Constructs URL to the WelmeTo server.
    *
    * @param host        machine address.
    * @param port        port which is used by WelmeTo.
    * @param protocol    protocol (http | https).
    * @param servletPath path to servlet
    * @return URL to the WelmeTo server
    */
   public static String getWelmetoURL( String protocol, String host, int port, String servletPath )
   {
      String contextPath = ORBServlet.getContextPath();
      if( contextPath == null )
         contextPath = "";

      return protocol + "://" + host + ":" + port + contextPath + "/" + servletPath;
   }

   /**
    * Forwards a AMF3 message provided as a parameter of incoming flex.messaging.messages.RemotingMessage/
    * flex.messaging.messages.AsyncMessage to all nodes of the cluster.
    */
   public static void republish( Hashtable properties, Object message, String destination )
   {
      republish( properties, message, destination, null );
   }

   /**
    * Forwards a AMF3 message provided as a parameter of incoming flex.messaging.messages.RemotingMessage/
    * flex.messaging.messages.AsyncMessage to all nodes of the cluster. The result is to respond to.
    *
    * @param destination    The messaging destination used to forward message.
    */
   public static void republish( Hashtable properties, Object message, String destination, IClusterResponder responder )
   {
      // Headers of a V3Message are merged into this table, so a table passed in by the caller is
      // modified.
      if( properties == null )
         properties = new Hashtable();

      if( message instanceof V3Message )
      {
         V3Message v3Message = (V3Message) message;
         // Message headers overwrite any equal keys already present in properties.
         properties.putAll( v3Message.headers );
         // Only the first body argument is forwarded; the body must hold an Object[] with at least
         // one element, or a ClassCastException or ArrayIndexOutOfBoundsException reaches the
         // caller.
         message = ( (Object[]) v3Message.body.body )[ 0 ];
      }

      Cluster cluster = Cluster.getInstance();
      if( cluster != null )
      {
         // In Heroku start-up mode the targets come from HerokuConfig instead of the cluster, but
         // the port still comes from the cluster.
         Set<String> nodes = StartUpMode.isHEROKU() ? HerokuConfig.getList() : cluster.getNodeList();
         int port = cluster.getPort();
         for( String node : nodes )
         {
            ClusterWelmetoClient client = ClusterWelmetoClientFactory.getClient( node, port );
            client.publish( message, properties, destination, responder );
         }
      }
   }

   /**
    * Forwards an AMF3 message provided as a parameter to all nodes of the cluster
    */
   public static void sendMessage( V3Message message )
   {
      sendMessage( message, null );
   }

   /**
    * Forwards an AMF3 message provided as a parameter to all nodes of the cluster.
    * Success and error responses will come to the responder if provided
    *
    * @param responder responder object which will be notified about success/error
    */
   public static void sendMessage( V3Message message, IClusterResponder responder )
   {
      // The V3Message is forwarded whole, unlike republish, which unwraps its first body argument.
      Cluster cluster = Cluster.getInstance();
      if( cluster != null )
      {
         int port = cluster.getPort();
         Set<String> nodes = cluster.getNodeList();

         for( String node : nodes )
         {
            ClusterWelmetoClient client = ClusterWelmetoClientFactory.getClient( node, port );
            client.sendMessage( message, responder );
         }
      }
   }

   /**
    * The specific header in the incoming message indicates
    * that it is distributed invoke. Such message should be handled
    * differently on the server side.
    *
    * @return true if message is a result distributed invocation.
    */
   public static boolean isDistributedInvoke()
   {
      // Any value other than the string "true", including absence, gives false.
      Object distributedInvokeLabelValue = ThreadContext.getProperties().get( DISTRIBUTED_INVOKE_LABEL );
      return "true".equals( distributedInvokeLabelValue );
   }

   /**
    * The listener which is used by default if no one registered explicitly.
    */
   private static class DefaultErrorEventListener implements ErrorEventListener
   {
      /**
       * Runs on the shared dispatcher thread, never on the thread that made the failing call.
       */
      @Override
      public void errorOccurred( final ErrorEvent event )
      {
         String node = event.getNode();
         String error = "Error during making connection with remote WelmeTo instance ( " + node + " ).";
         if( Log.isLogging( welmeto.util.log.ILoggingConstants.EXCEPTION ) )
            Log.log( welmeto.util.log.ILoggingConstants.EXCEPTION, error, event.getCause() );
         // The count holds consecutive failures since the last success, so the fourth failure in a
         // row removes the node, and so does each one after it.
         if( event.getErrorCount() > 3 )
         {// if node is not responding more than 3 then remove it from the nodes list
            error = "Removing WelmeTo cluster node (" + node + ") due to multiple connection errors.";
            if( Log.isLogging( welmeto.util.log.ILoggingConstants.CLUSTER ) )
               Log.log( welmeto.util.log.ILoggingConstants.CLUSTER, error );
            Cluster.getInstance().removeFromNodeList( node );
         }
      }
   }
}
