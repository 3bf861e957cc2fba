package welmeto.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named performance value, one per counter name and instance (e.g. a method).
 */
public class ORBPerformanceCounter
{
  private static final ConcurrentHashMap<String, ORBPerformanceCounter> counters = new ConcurrentHashMap<String, ORBPerformanceCounter>();

  /**
   * volatile so that a value set on one thread is seen by readers on others.
   */
  private volatile long rawValue;

  /**
   * The counter of that name for the instance, created on first use.
   */
  public static ORBPerformanceCounter getCounter( String counterName, String instanceName )
  {
    // Key is "name/instance"; computeIfAbsent gives concurrent first uses the same counter.
    return counters.computeIfAbsent( counterName + "/" + instanceName, key -> new ORBPerformanceCounter() );
  }

  public void setRawValue( long rawValue )
  {
    this.rawValue = rawValue;
  }
}
