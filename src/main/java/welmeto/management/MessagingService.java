/*
 * Static operations behind the messaging management console: pushing a test message into a
 * destination, reading what a subscriber has queued, generating destination and application code,
 * reporting message counts, and listing, copying, updating and deleting messaging destinations. It
 * keeps no state of its own. Each call reads the current server configuration, destination
 * manager, subscriptions manager or message-count watcher, so results reflect what those hold at
 * call time. Code generation uses a fresh generator per call and can write the result to a zip.
 */
package welmeto.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import welmeto.config.ConfigException;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.exceptions.ServiceException;
import welmeto.management.codegen.CodegenFormat;
import welmeto.management.codegen.MessagingCodegenFormat;
import welmeto.management.configuration.destinations.MessagingDestinationConfigurator;
import welmeto.management.messaging.DestinationMessageCountWatcher;
import welmeto.management.messaging.DestinationMessageReport;
import welmeto.management.messaging.DestinationMessageReportRequest;
import welmeto.management.messaging.FlexMessagingDestination;
import welmeto.management.messaging.codeGen.ApplicationCodegenerator;
import welmeto.management.messaging.codeGen.DestinationCodegenerator;
import welmeto.management.messaging.codeGen.MessagingCodeGenRequest;
import welmeto.management.messaging.testDrive.SubscriberMessage;
import welmeto.management.messaging.testDrive.SubscriberMessages;
import welmeto.management.messaging.testDrive.TestDriveMessage;
import welmeto.messaging.v3.MessagingDestination;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.messaging.v3.cluster.ClusterMessagingServiceHandler;
import welmeto.reader.StringType;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.v3types.AsyncMessage;
import welmeto.v3types.GUID;
import welmeto.v3types.core.DestinationManager;
import welmeto.v3types.core.IDestination;

/**
 * <p>
 * Management service responsible to provide Adobe Flex Messaging
 * code generation
 * </p>
 *
 */
public class MessagingService
  {
    public MessagingService()
      {
      }

    /**
     * Builds an AsyncMessage whose body is a one-element array holding the test body wrapped as a
     * StringType, so Body must be a String or the cast throws ClassCastException. Destination,
     * client id and headers are copied across unchanged before the message is executed.
     */
    public static void sendMessage( TestDriveMessage tdMessage )
      {
        AsyncMessage asyncMessage = new AsyncMessage( new Object[]{ new StringType( (String) tdMessage.Body ) } );
        asyncMessage.destination = tdMessage.Destination;
        asyncMessage.clientId = tdMessage.ClientId;
        asyncMessage.headers = tdMessage.Headers;

        asyncMessage.execute( null );
      }

    /**
     * Converts the subscriber's pending messages into SubscriberMessage objects that hold only the
     * first element of each message's inner body array and its timestamp. Items that are not
     * AsyncMessage instances are skipped, so the result can be shorter than the subscriber's list,
     * and an empty list gives an empty Messages list.
     */
    public static SubscriberMessages getSubscriberMessages( String subscriberId )
      {
        SubscriberMessages result = new SubscriberMessages();
        result.SubscriberId = subscriberId;

        Subscriber subscriber = SubscriptionsManager.getInstance().getSubscriber( subscriberId );
        ArrayList asyncMessages = subscriber.getMessages();

        result.Messages = new ArrayList<SubscriberMessage>();

        for( Object item : asyncMessages )
          {
            if( item instanceof AsyncMessage )
              {
                AsyncMessage message = (AsyncMessage) item;

                SubscriberMessage sMessage = new SubscriberMessage();
                // The inner body must be an Object[] with at least one element, otherwise this
                // cast or index throws.
                sMessage.body = ( (Object[]) message.body.body )[ 0 ];
                sMessage.timestamp = message.timestamp;
                result.Messages.add( sMessage );
              }
          }
        return result;
      }

    /**
     * A freshly generated GUID in upper case, so each call returns a new id.
     */
    public static String getDsId()
      {
        return new GUID().toString().toUpperCase();
      }

    public static CodegeneratorResult generateCode( MessagingCodeGenRequest request ) throws ServiceException
      {
        DestinationCodegenerator generator = new DestinationCodegenerator();
        return generator.generate( request );
      }

    /**
     * saveToZip is unboxed, so it must not be null. When zipping, fullCode decides what saveToZip
     * writes as well as what is generated.
     */
    public static CodegeneratorResult generateCode( String destinationId,
                                                    String welmetoURL,
                                                    Boolean fullCode,
                                                    Boolean saveToZip,
                                                    int type ) throws ServiceException
      {
        DestinationCodegenerator generator = new DestinationCodegenerator();
        CodegeneratorResult result = generator.generate( destinationId, welmetoURL, type, fullCode );
        if( saveToZip )
          result.saveToZip( fullCode );
        return result;
      }

    /**
     * Same as the four-argument overload with saveToZip false, so the result is only returned,
     * never zipped.
     */
    public static CodegeneratorResult generateApplicationCode(String scopeName, int formatId, int[] selectedFeatureIds ) throws ServiceException
      {
        return generateApplicationCode( scopeName, formatId, selectedFeatureIds, false );
      }


    public static CodegeneratorResult generateApplicationCode( String scopeName,int formatId, int[] selectedFeatureIds, boolean saveToZip ) throws ServiceException
      {
        ApplicationCodegenerator generator = new ApplicationCodegenerator();
        CodegeneratorResult result = generator.generate( scopeName, formatId, selectedFeatureIds );

        // Application code is always zipped as full code, whereas in the destination variant the
        // caller chooses.
        if( saveToZip )
          result.saveToZip( true );
        return result;
      }

    public static ArrayList<CodegenFormat> getCodegenFormats()
      {
        return ORBServerConfig.getORBConfig().getCodegenConfig().getMessagingDestinationFormats();
      }

    /**
     * Returns one report per request at the same index. Each report holds the destination's in and
     * out counts since the request's own two timestamps, read from the shared watcher. An empty
     * request array yields an empty result.
     */
    public static DestinationMessageReport[] getDestinationMessageReports(DestinationMessageReportRequest[] requests)
      {
        DestinationMessageReport[] result = new DestinationMessageReport[requests.length];

        DestinationMessageCountWatcher messagesWatcher = DestinationMessageCountWatcher.getInstance();

        for (int i = 0; i < requests.length; i++)
          {
            result[i] = new DestinationMessageReport();

            result[i].destinationId = requests[i].destinationId;
            result[i].messagesIn = messagesWatcher.getDestinationMessagesInFrom(
                    requests[i].destinationId, requests[i].messagesInTimeStamp );
            result[i].messagesOut = messagesWatcher.getDestinationMessagesOutFrom(
                    requests[i].destinationId, requests[i].messagesOutTimeStamp );
          }
        return result;
      }

      /**
       * Lists configured Flex messaging destinations except those whose "server" properties set
       * hide-in-console to true or yes, compared case-insensitively, so "YES" also hides one.
       * Destinations without server properties, or with any other value, are kept.
       */
      public static FlexMessagingDestination[] getDestinationsScopeTree() throws ConfigException
      {
          Collection<FlexMessagingDestination> destinations =
                  ORBServerConfig.getFlexMessagingServiceConfig().getFlexMessagingDestinations();
          ArrayList<FlexMessagingDestination> filteredDestinations = new ArrayList<FlexMessagingDestination>();
          for( FlexMessagingDestination destination: destinations )
          {
              HashMap serverProps = (HashMap) destination.properties.get("server");
              if (serverProps != null)
              {
                  String hideInConsole = (String) serverProps.get("hide-in-console");

                  if (hideInConsole != null && (hideInConsole.toLowerCase().equals("true") ||
                          hideInConsole.toLowerCase().equals("yes"))) continue;

              }
              filteredDestinations.add(destination);
          }

          return filteredDestinations.toArray(new FlexMessagingDestination[filteredDestinations.size()]);
      }

    /**
     * Walks every registered destination and keeps only messaging destinations whose service
     * handler is the cluster handler. Order follows the hashtable's iteration and is not defined.
     */
    public static List<MessagingDestination> getClusteredDestinations()
      {
        DestinationManager destMgr = ORBConfig.getORBConfig().getDataServices().getDestinationManager();

        List<MessagingDestination> destinations = new ArrayList<MessagingDestination>();

        Hashtable allDestinations = destMgr.getDestinations();
        for( Object destinationObj : allDestinations.values() )
          {
            IDestination destination = (IDestination) destinationObj;
            if( destination instanceof MessagingDestination )
              if( destination.getServiceHandler() instanceof ClusterMessagingServiceHandler )
                destinations.add( (MessagingDestination) destination );
          }

        return destinations;
      }

    /**
     * Prefixes the id of the passed object in place, so "chat" becomes "Copy_of_chat" and the
     * caller's scope is changed even if create then throws.
     */
    public static FlexMessagingDestination createMessagingDestinationCopy(FlexMessagingDestination scope) throws Exception {
        scope.destinationId = "Copy_of_" + scope.destinationId;
        return MessagingDestinationConfigurator.getInstance().create(scope);
    }

    /**
     * Rejects a null or empty id with ServiceException before the lookup, and on success returns
     * the id it was given.
     */
    public static String deleteMessagingDestination(String destinationId) throws Exception {
        if (destinationId == null || destinationId.isEmpty()) throw new ServiceException("No destinationId.");
        // throws if the id does not name a messaging destination
        getMessagingDestinationById(destinationId);
        MessagingDestinationConfigurator.getInstance().delete(destinationId);
        return destinationId;
    }

    /**
     * Only the new scope's id is checked; oldDestinationId is handed to the configurator as given.
     */
    public static FlexMessagingDestination updateMessagingDestination(FlexMessagingDestination scope, String oldDestinationId) throws Exception {
        if (scope == null || scope.destinationId == null || scope.destinationId.isEmpty())
            throw new ServiceException("Unable to update destination. Wrong destination.");
        return MessagingDestinationConfigurator.getInstance().update(scope, oldDestinationId);
    }

    public static HashMap<String, String> getMessagingDestinationDescriptions() {
         return ORBServerConfig.getFlexMessagingDescriptionsConfig().getDescriptions();
    }

    /**
     * instanceof is false for null, so an unknown id and a non-messaging destination both raise
     * the same plain Exception.
     */
    private static MessagingDestination getMessagingDestinationById(String destinationId) throws Exception {
        DestinationManager destinationManager =
                ORBConfig.getORBConfig().getDataServices().getDestinationManager();
        IDestination destination = destinationManager.getDestination(destinationId);
        if (!(destination instanceof MessagingDestination)) throw new Exception("Wrong destination");
        return (MessagingDestination)destination;
    }

    /**
     * An instance method, unlike the rest. It returns a new list copied from the configured
     * application formats' values, so changing the list does not alter the config map.
     */
    public ArrayList<MessagingCodegenFormat> getApplicationsCodegenFormats() {
        return new ArrayList<MessagingCodegenFormat>(ORBServerConfig.getORBConfig().getCodegenConfig().getMessagingApplicationFormats().values());
    }

  }
