package welmeto.cluster.invoke;

import java.util.EventListener;

/**
 *
 * The interface represents the structure of the listener class
 * which handles exceptions occurred during the invocations
 * to remote services.
 */
public interface ErrorEventListener extends EventListener
{
	/**
	 * The method identifies which node got error and what happened there.
	 * 
	 * @param event the error event
	 */
	public void errorOccurred( ErrorEvent event );
}
