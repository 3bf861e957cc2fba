package welmeto.cluster;

/**
 * A node reports STARTING while it starts up, then ONLINE once running.
 */
public enum NodeStatus
{
  /**
   * The node is just starting up.
   */
  STARTING,
  /**
   * The node is running.
   */
  ONLINE;
}
