package welmeto.management.monitoring.performance;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import welmeto.util.InvocationEvent;
import welmeto.util.InvocationInfo;

/***************************************************************************
 *  The InvocationPerformanceMonitor class is a controller class used to enable/disable
 *  metrics counting for processing of service-related requests.
 **************************************************************************/
public class InvocationPerformanceMonitor implements Observer
{
  private boolean enabled = false;
  private Hashtable<String, ORBMethodInfo> methodInfos = new Hashtable<>();
  private static InvocationPerformanceMonitor singleton;

  /**
   * Gets the singleton instance of the InvocationPerformanceMonitor class
   * @return <code>InvocationPerformanceMonitor</code> the instance of the class
   */
  public static InvocationPerformanceMonitor getInstance()
  {
    // Lazily created without synchronization; every caller shares this one instance.
    if( singleton == null )
      singleton = new InvocationPerformanceMonitor();

    return singleton;
  }

  /**
   * Idempotent. It registers the shared singleton as the observer, not this reference.
   */
  public void enablePerformanceStats()
  {
    if( enabled )
      return;

    enabled = true;
    InvocationEvent.getInstance().addObserver( singleton );
  }

  /**
   * Idempotent. It removes the shared singleton from InvocationEvent observers.
   */
  public void disablePerformanceStats()
  {
    if( !enabled )
      return;

    enabled = false;
    InvocationEvent.getInstance().deleteObserver( singleton );
  }

  /**
   * Gets the invocation information related to a particular method.
   * @param className name of the class the method belongs to
   * @param methodName name of the invoked method
   * @return <code>ORBMethodInfo</code> the invocation information object containing the information about invocation
   * of the method
   */
  public ORBMethodInfo getORBMethodInfo( String className, String methodName )
  {
    // Key format matches update: "className.methodName". Returns null until that method has been
    // invoked while stats were enabled.
    return methodInfos.get( className + "." + methodName );
  }

  @Override
  public void update( Observable o, Object arg )
  {
    // arg must be an InvocationInfo. Overloads that share a name are counted under one key because
    // parameter types are not part of methodId.
    InvocationInfo invocationInfo = (InvocationInfo)arg;
    String methodId = invocationInfo.getClassName() + "." + invocationInfo.getMethod().getName();
    ORBMethodInfo methodInfo = methodInfos.get( methodId );

    if( methodInfo == null )
    {
      methodInfo = new ORBMethodInfo( methodId );
      methodInfos.put( methodId, methodInfo );
    }

    methodInfo.setInvocationTime( invocationInfo.getDuration() );
  }
}
