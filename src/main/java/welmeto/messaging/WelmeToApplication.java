package welmeto.messaging;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;

/**
 * Base class of the Red5 applications the console creates and offers as handlers
 * (AppScopeService): a Red5 application that can drop the connections whose client went away
 * without disconnecting.
 */
public class WelmeToApplication extends ApplicationAdapter
{
  /**
   * In milliseconds. The first run comes a minute after scheduling, then one each minute.
   */
  private static final long GHOST_CONNECTIONS_CLEANUP_PERIOD = 60000;

  /**
   * Every minute from now on, closes the connections of the application's scope that are no longer
   * connected, so they leave the scope.
   */
  protected void scheduleGhostConnectionsCleanup()
  {
    // A daemon timer, so it never keeps the JVM alive. Each call starts another timer thread, so
    // calling twice runs the cleanup twice.
    new Timer( true ).schedule( new TimerTask()
    {
      @Override
      public void run()
      {
        // An exception thrown from run ends the timer, and no later cleanup runs.
        for( Set<IConnection> connections : getScope().getConnections() )
          for( IConnection connection : connections )
            if( !connection.isConnected() )
              connection.close();
      }
    }, GHOST_CONNECTIONS_CLEANUP_PERIOD, GHOST_CONNECTIONS_CLEANUP_PERIOD );
  }
}
