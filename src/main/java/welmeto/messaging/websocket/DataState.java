/*
 * States a frame moves through while being received, plus control states, each with a fixed
 * integer code, e.g. -1 for Empty.
 */
package welmeto.messaging.websocket;

public enum  DataState {

    Empty ( - 1 ),
    Receiving (0),
    Complete (1),
    Closed (2),
    Ping(3),
    Pong(4),
    Incomplete(5);

    private int code;

    private DataState(int code) {
        this.code =code;
    }
    public int getCode() {
        return code;
    }
}
