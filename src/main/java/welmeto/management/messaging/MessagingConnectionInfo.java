/*
 * Plain holder for a connection's type, IP address, host name and port.
 */
package welmeto.management.messaging;

public class MessagingConnectionInfo
{
    public String Type;
    public String IPAddress;
    public String Host;
    public int Port;
}
