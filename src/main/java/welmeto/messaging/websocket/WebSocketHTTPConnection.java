/*
 * Declares an empty class with no fields or methods.
 */
package welmeto.messaging.websocket;

public class WebSocketHTTPConnection {}
