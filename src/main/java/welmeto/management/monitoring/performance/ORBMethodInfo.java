/*
 * Keeps running statistics for one method: call count and the last, average, fastest and slowest
 * durations. InvocationPerformanceMonitor creates one instance per class.method key and passes it
 * each duration it observes. Each setInvocationTime call updates the fields first, then pushes
 * each value to its named performance counter, skipping any counter that came back null.
 */
package welmeto.management.monitoring.performance;

import welmeto.util.ORBPerformanceCounter;

/***************************************************************************
 *  The ORBMethodInfo class is used to collect information about the invocation of some particular WelmeTo method.
 **************************************************************************/
public class ORBMethodInfo
 {
   private long invocationCount;
   private long lastInvocation;
   private long averageInvocation;
   private long slowestInvocation;
   private long fastestInvocation;

   private ORBPerformanceCounter invocationCountCounter;
   private ORBPerformanceCounter lastInvocationTimeCounter;
   private ORBPerformanceCounter averageInvocationTimeCounter;
   private ORBPerformanceCounter fastestInvocationTimeCounter;
   private ORBPerformanceCounter slowestInvocationTimeCounter;

   /**
    * Looks up five counters under the same method id; any of them may be null, which
    * setInvocationTime tolerates by skipping it.
    */
   ORBMethodInfo( String methodId )
   {
     invocationCountCounter = ORBPerformanceCounter.getCounter( "Invocation count (times)", methodId );
     lastInvocationTimeCounter = ORBPerformanceCounter.getCounter( "Last invocation time (ms)", methodId );
     averageInvocationTimeCounter = ORBPerformanceCounter.getCounter( "Average invocation time (ms)", methodId );
     fastestInvocationTimeCounter = ORBPerformanceCounter.getCounter( "Fastest invocation time (ms)", methodId );
     slowestInvocationTimeCounter = ORBPerformanceCounter.getCounter( "Slowest invocation time (ms)", methodId );
   }

   void setInvocationTime( long duration )
   {
     invocationCount++;

     // The first call seeds every statistic with the duration, so fastest and slowest start from a
     // real value instead of the default zero, which Math.min would otherwise keep forever.
     if( invocationCount == 1 )
     {
       lastInvocation = duration;
       averageInvocation = duration;
       slowestInvocation = duration;
       fastestInvocation = duration;
     }
     else
     {
       // Rebuilds the previous total by multiplying back, adds the new duration and uses integer
       // division, so the fraction is dropped each time; e.g. an average of 10 after 2 calls plus
       // a duration of 15 gives (20 + 15) / 3 = 11.
       averageInvocation = ( averageInvocation * ( invocationCount - 1 ) + duration ) / invocationCount;
       lastInvocation = duration;
       slowestInvocation = Math.max( slowestInvocation, duration );
       fastestInvocation = Math.min( fastestInvocation, duration );
     }

     if( invocationCountCounter != null )
       invocationCountCounter.setRawValue( invocationCount );

     if( lastInvocationTimeCounter != null )
       lastInvocationTimeCounter.setRawValue( lastInvocation );

     if( averageInvocationTimeCounter != null )
       averageInvocationTimeCounter.setRawValue( averageInvocation );

     if( fastestInvocationTimeCounter != null )
       fastestInvocationTimeCounter.setRawValue( fastestInvocation );

     if( slowestInvocationTimeCounter != null )
       slowestInvocationTimeCounter.setRawValue( slowestInvocation );
   }

   /**
    * All getters return zero until the first setInvocationTime call.
    */
   public long getInvocationCount()
   {
     return invocationCount;
   }

   public long getLastInvocation()
   {
     return lastInvocation;
   }

   public long getAverageInvocation()
   {
     return averageInvocation;
   }

   public long getFastestInvocation()
   {
     return fastestInvocation;
   }

   public long getSlowestInvocation()
   {
     return slowestInvocation;
   }
 }
