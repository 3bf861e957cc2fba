package welmeto.management.messaging;

/**
 * Holds the in and out message counts for one destination, matching a
 * DestinationMessageReportRequest.
 */
public class DestinationMessageReport {
    /**
     * Destination id
     */
    public String destinationId;
    /**
     * Count of messages received by the destination after given time stamp
     */
    public Long messagesIn;
    /**
     * Count of messages sent from the destination after given time stamp
     */
    public Long messagesOut;
}
