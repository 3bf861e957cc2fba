/*
 * A thread meant to run as a JVM shutdown hook, calling shutdown on each listener added through
 * addListener. getInstance creates one shared instance on first use. The set does not add a
 * listener equal to one already present and gives no fixed calling order.
 */
package welmeto;

import java.util.HashSet;
import java.util.Iterator;

public class ORBShutdown extends Thread
 {
   private static ORBShutdown singleton;
   private HashSet listeners = new HashSet();

   private ORBShutdown()
    {
    }

   public void addListener( IShutdownListener listener )
    {
      listeners.add( listener );
    }

   public void run()
    {
      Iterator i = listeners.iterator();
      IShutdownListener listener;

      while( i.hasNext() )
       {
         listener = (IShutdownListener) i.next();

         listener.shutdown();
       }
    }

   public static ORBShutdown getInstance()
    {
      if( singleton == null )
       singleton = new ORBShutdown();

      return singleton;
    }
 }
