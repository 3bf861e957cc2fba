/*
 * Callback interface through which UserContext reports connect, disconnect, send and receive
 * events for a connection.
 */
package welmeto.messaging.websocket;

public interface ContextDelegate {
    public void onConnect(UserContext context);
    public void onDisconnect(UserContext context);
    public void onSend(UserContext context);
    public void onReceive(UserContext context);
}
