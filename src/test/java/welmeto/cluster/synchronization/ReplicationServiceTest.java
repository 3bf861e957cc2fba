/*
 * Sets up the Flex messaging configuration, creates a destination and subscribes a consumer with a
 * selector. It then passes the replicator's name-to-info map through Serializer and back, as a
 * starting node would receive it. With the local subscriber and destination removed,
 * ReplicationService.replicate gets the decoded state and must recreate a polling subscriber with
 * the same destination, selector and client ID. The state is captured before the removal, so the
 * rebuilt consumer can only come from the round-tripped data.
 */
package welmeto.cluster.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import welmeto.config.FlexMessagingServiceConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.messaging.DestinationFactory;
import welmeto.messaging.v3.FlexClient;
import welmeto.messaging.v3.PollingSubscriber;
import welmeto.messaging.v3.Subscriber;
import welmeto.messaging.v3.SubscriptionsManager;
import welmeto.util.io.Serializer;
import welmeto.v3types.CommandMessage;

/**
 * What a running node hands a starting one: its dynamic destinations and polling consumers,
 * rebuilt from what arrives over the wire, where arrays lose their element type.
 */
public class ReplicationServiceTest
{
  @Test
  public void destinationsAndConsumersAreRebuiltFromTheWire() throws Exception
  {
    ORBServerConfig.config( null );
    // The Flex messaging setup reads the shipped WEB-INF/flex folder by a relative path, so the
    // test must run from the project root.
    new FlexMessagingServiceConfig().configure( "src/main/webapp/WEB-INF/flex" );
    DestinationFactory.createMessagingDestination( "replicated" );

    CommandMessage subscribe = new FlexClient( null, null ).command( CommandMessage.SUBSCRIBE_OPERATION, "ds-1", "consumer", "replicated", "DSSelector", "priority > 3" );
    // The subscription must succeed, or the replicator would have no consumer to report.
    assertFalse( subscribe.execute( null ).isError() );

    MessagingReplicator replicator = new MessagingReplicator();
    Serializer wire = new Serializer();
    Object state = wire.fromBytes( wire.toBytes( Collections.singletonMap( replicator.getName(), replicator.getInfo() ) ) );

    SubscriptionsManager manager = SubscriptionsManager.getInstance();
    // Both are removed locally, so any subscriber found afterwards was built by replicate.
    manager.removeSubscriber( manager.getSubscriber( "ds-1" ) );
    DestinationFactory.removeDestination( "replicated" );
    assertNull( manager.getSubscriber( "ds-1" ) );

    ReplicationService.replicate( state );
    Subscriber consumer = manager.getSubscriber( "ds-1" );
    assertTrue( consumer instanceof PollingSubscriber );
    assertEquals( "replicated", consumer.getDestination().getName() );
    assertEquals( "priority > 3", consumer.getStringSelector() );
    assertTrue( consumer.getClientIDs().contains( "consumer" ) );

    // The subscriptions manager is a shared instance and the destination factory is static, so the
    // test removes what it made.
    manager.removeSubscriber( consumer );
    DestinationFactory.removeDestination( "replicated" );
  }
}
