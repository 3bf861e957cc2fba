package welmeto.management.messaging;

/**
 * Time stamps are in milliseconds and compared strictly, so a message counts only if its bucket
 * started after the given time.
 */
public class DestinationMessageReportRequest {
    /**
     * Destination id
     */
    public String destinationId;
    /**
     * Time stamp to count messages received by the destination from
     */
    public Long messagesInTimeStamp;
    /**
     * Time stamp to count messages sent from the destination from
     */
    public Long messagesOutTimeStamp;
}
