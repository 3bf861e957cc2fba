/*
 * Holds no state or behaviour; the class body is empty.
 */
package welmeto.messaging.websocket.adapters;

public class HTTPAdapter
{
  
}
