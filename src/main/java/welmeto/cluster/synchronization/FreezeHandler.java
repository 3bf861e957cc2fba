/*
 * Holds incoming messages on a one-shot latch until node start-up synchronization ends, while
 * messages marked as replication messages skip the wait. passSynchronization first copies the
 * replication and distributed-invoke headers into the thread context properties, then blocks
 * unless the message is marked. unfreeze, which ReplicationService.init calls in a finally block,
 * opens the latch for every waiting and later caller.
 */
package welmeto.cluster.synchronization;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import welmeto.message.Header;
import welmeto.message.Message;
import welmeto.util.ThreadContext;

/**
 * Object servers will freeze, until all replication messages have been send.
 * See welmeto.cluster.synchronization.ReplicationService for details
 */
public class FreezeHandler {
    /**
     * Count of one, so a single countDown releases all awaiting threads and later awaits return at
     * once.
     */
    private static CountDownLatch synchronizationBarrier = new CountDownLatch(1);

    private static boolean putHeadersIfExist(Message message) {
        Header replicationHeader = message.getHeader("replication-message");
        Header distributedInvoke = message.getHeader("welmeto-distributed-invoke-marker");

        Hashtable properties = ThreadContext.getProperties();
        if (distributedInvoke != null) {
            properties.put("welmeto-distributed-invoke-marker", distributedInvoke.getValue().defaultAdapt());
        }

        if (replicationHeader == null) {
            return false;
        } else {
            Object value = replicationHeader.getValue().defaultAdapt();
            properties.put("replication-message", value);
            // Only a value equal to the String "true" passes; any other value, or a missing
            // header, means waiting.
            return "true".equals(value);
        }
    }

    public static void passSynchronization(Message message) throws InterruptedException {
        if (putHeadersIfExist(message)) {
            return;
        }
        synchronizationBarrier.await();
    }

    static void unfreeze() {
        synchronizationBarrier.countDown();
    }
}
