package org.red5.server.so;

/**
 * Stand-in for Red5 0.9's ISharedObjectEvent so the project's code can run here; not the real
 * Red5. One change of a shared object, as sent to its clients.
 */
public interface ISharedObjectEvent
{
  enum Type
  {
    CLIENT_INITIAL_DATA, CLIENT_CLEAR_DATA, CLIENT_DELETE_DATA, CLIENT_DELETE_ATTRIBUTE, CLIENT_SEND_MESSAGE,
    CLIENT_UPDATE_DATA, CLIENT_UPDATE_ATTRIBUTE
  }

  Type getType();

  String getKey();

  Object getValue();
}
