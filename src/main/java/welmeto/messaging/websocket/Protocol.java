/*
 * Handshake versions that Header.init chooses between, with None as the value before detection.
 */
package welmeto.messaging.websocket;

public enum Protocol {

    None ( - 1 ),
    WebSocketHybi10(0),
    WebSocketHybi00(1);

    private int code;

    private Protocol(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
