/*
 * The three invoke overloads funnel into one. By name, MethodLookup finds the method; by Method,
 * its generic parameter types are taken. The core overload adapts the arguments, creates fresh
 * observer instances, runs their pre hooks, calls the method reflectively, lets post hooks replace
 * the result and then fires InvocationEvent. An argument factory, from an ArgFactory annotation or
 * ObjectFactories, takes precedence over TypeAdapter for raw client values.
 */
package welmeto.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welmeto.config.ORBServerConfig;
import welmeto.config.InvocationConfig;
import welmeto.config.annotations.ArgFactory;
import welmeto.exceptions.AdaptingException;
import welmeto.exceptions.ServiceException;
import welmeto.exceptions.UnAdaptableTypeException;
import welmeto.reader.TypeAdapter;
import welmeto.util.reflect.TypeUtils;
import welmeto.types.IAdaptingType;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Calls a service method with the client's arguments: adapts each argument to its parameter
 * type, runs the invocation observers configured for the class or its package around the call,
 * and tells InvocationEvent how long the call took. A failed call returns a ServiceException
 * instead of a result; an argument that can't be adapted throws UnAdaptableTypeException.
 */
public class Invocation
{
  public static Object invoke( Object target, Method method, Object[] arguments )
  {
    return invoke( target, method.getGenericParameterTypes(), method, arguments );
  }

  public static Object invoke( Object target, String methodName, Object[] arguments )
  {
    try
    {
      return invoke( target, MethodLookup.findMethod( target.getClass(), methodName, arguments ), arguments );
    }
    catch( NoSuchMethodException e )
    {
      // Like a failed call, a missing method is returned rather than thrown, so callers must check
      // the result's type.
      return new ServiceException( "unable to find method " + methodName + " in class " + target.getClass().getName(), e );
    }
  }

  public static Object invoke( Object target, Type[] formalArgs, Method method, Object[] arguments )
  {
    Object[] values = adaptArguments( method, formalArgs, arguments );
    // A static method is invoked with a null target, so observers are then looked up by the
    // declaring class.
    Class type = target != null ? target.getClass() : method.getDeclaringClass();
    List<IInvocationMonitor> monitors = getMonitors( type.getName() );

    for( IInvocationMonitor monitor : monitors )
      monitor.HandlePreInvoke( method, target, values );

    // Timing starts after the pre hooks, so the reported duration covers the reflective call and
    // the post hooks, not argument adaptation.
    long start = System.currentTimeMillis();
    Object result;
    boolean isException = false;

    try
    {
      result = method.invoke( target, values );
    }
    catch( InvocationTargetException e )
    {
      Throwable cause = e.getTargetException();
      // The service's own exception is unwrapped; anything that isn't a ServiceException is
      // wrapped, keeping its message and cause.
      result = cause instanceof ServiceException ? cause : new ServiceException( cause.getMessage(), cause );
      isException = true;
    }
    catch( IllegalAccessException e )
    {
      result = new ServiceException( "unable to invoke method " + method.getName() + " due to insufficient access permissions", e );
      isException = true;
    }

    for( IInvocationMonitor monitor : monitors )
    {
      // Each observer sees the result as earlier observers left it; returning null keeps the
      // current result, so no observer can turn a result into null.
      Object changed = monitor.HandlePostInvoke( method, target, values, result, isException );

      if( changed != null )
        result = changed;
    }

    InvocationEvent.getInstance().fire( new InvocationInfo( type.getName(), method, System.currentTimeMillis() - start ) );
    return result;
  }

  private static Object[] adaptArguments( Method method, Type[] formalArgs, Object[] arguments )
  {
    // formalArgs must have at least as many entries as arguments, each adapted against the formal
    // type at the same index.
    Object[] values = new Object[ arguments.length ];

    for( int i = 0; i < arguments.length; i++ )
    {
      Class formalClass = TypeUtils.getRawClass( formalArgs[ i ] );
      IArgumentObjectFactory factory = getArgumentFactory( method, formalClass );

      try
      {
        // A factory only handles raw IAdaptingType values; an argument that is already a Java
        // object goes through TypeAdapter even when a factory exists.
        if( factory != null && arguments[ i ] instanceof IAdaptingType )
          values[ i ] = factory.createObject( (IAdaptingType) arguments[ i ] );
        else
          values[ i ] = TypeAdapter.adapt( arguments[ i ], formalArgs[ i ] );
      }
      catch( AdaptingException e )
      {
        // The index counts from zero, so a failure on the first argument reads "argument 0".
        throw new UnAdaptableTypeException( "argument " + i + " of " + method.getName() + " can't be adapted to " + formalArgs[ i ] + ": " + e.getMessage(), e );
      }
    }

    return values;
  }

  /**
   * The factory an ArgFactory annotation on the method or its class names for the parameter type,
   * else the factory registered for the type.
   */
  private static IArgumentObjectFactory getArgumentFactory( Method method, Class formalClass )
  {
    ArgFactory annotation = method.getAnnotation( ArgFactory.class );

    if( annotation == null )
      annotation = method.getDeclaringClass().getAnnotation( ArgFactory.class );

    // The annotation applies only when its target is exactly this raw parameter class; an
    // annotation on the method hides one on its class.
    if( annotation != null && annotation.factoryTarget() == formalClass )
      try
      {
        // A new factory is created for every argument of every call; when construction fails the
        // error is logged and the registered factory is used instead.
        return annotation.argFactoryClass().newInstance();
      }
      catch( Exception e )
      {
        if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
          Log.log( ILoggingConstants.EXCEPTION, "unable to create argument factory " + annotation.argFactoryClass().getName(), e );
      }

    return ObjectFactories.getArgumentObjectFactory( formalClass.getName() );
  }

  /**
   * New instances of the observers for the class and for the packages it is in (pkg.*).
   */
  private static List<IInvocationMonitor> getMonitors( String className )
  {
    List<IInvocationMonitor> monitors = new ArrayList<IInvocationMonitor>();
    InvocationConfig config = ORBServerConfig.getInvocationConfig();

    // Without an invocation section the call runs with no observers.
    if( config == null )
      return monitors;

    List<Class<?>> classes = new ArrayList<Class<?>>();

    // The class observer comes first, then the package observers in the map's iteration order.
    if( config.getClassObservers().containsKey( className ) )
      classes.add( config.getClassObservers().get( className ) );

    for( Map.Entry<String, Class<?>> entry : config.getPackageObservers().entrySet() )
      if( className.startsWith( entry.getKey().substring( 0, entry.getKey().length() - 1 ) ) )
        classes.add( entry.getValue() );

    for( Class<?> observer : classes )
      try
      {
        // Observers are built fresh for each call, so their instance fields don't carry over
        // between calls; one that can't be created is logged and skipped.
        monitors.add( (IInvocationMonitor) observer.newInstance() );
      }
      catch( Exception e )
      {
        if( Log.isLogging( ILoggingConstants.ERROR ) )
          Log.log( ILoggingConstants.ERROR, "unable to create invocation observer " + observer.getName(), e );
      }

    return monitors;
  }
}
