/*
 * Plain data holder for one node's message counts, subscriber counts, start time and name.
 */
package welmeto.management.cluster;

public class ClusterNodeSummary {

    public long messagesIn;
    public long messagesOut;
    public int WDMSubscriberCount;
    public int MessagingSubscriberCount;
    public long startTime;
    public String nodeName;

}
