package welmeto.dispatch;

import welmeto.message.Message;

/**
The interface should be implemented by any component which want process incoming request,
these components should be registered by calling Dispatchers.addDispatcher, {@link welmeto.dispatch.Dispatchers}

@see welmeto.dispatch.Dispatchers*/

public interface IDispatcher
{
  /**
   * Return true when the message was handled and its response set. Return false to let the next
   * registered dispatcher try.
   */
  boolean dispatch( Message requestMessage );

  String getName();
}
