package welmeto.v3types.core;

/**
 * A remoting destination (remoting-config.xml, dynamic-remoting-config.xml): its "source" property
 * is the class that serves the remoting messages sent to it.
 */
public class RemotingHandler extends BaseDestination
{
}
