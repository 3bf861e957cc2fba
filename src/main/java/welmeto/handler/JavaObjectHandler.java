/*
 * Dispatches named method calls to plain Java objects and describes their classes for inspection.
 * getObjectAndMethod picks the target: an object stored in the HTTP session under the class name,
 * or else the class loaded by that name, with resolveObject asking an activator for an instance
 * when the chosen method is not static. invoke then runs the method reflectively and wraps known
 * failures in a ServiceException inside the returned Value. When the object's activation mode maps
 * to a cluster singleton, invoke holds a Hazelcast lock named by the class and writes the object
 * back to a shared cluster map. Subclasses can override getObjectAndMethod and fill formalArgs to
 * change how targets are found.
 */
package welmeto.handler;

import com.hazelcast.core.Hazelcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import welmeto.activation.ActivationMonitor;
import welmeto.activation.Activators;
import welmeto.activation.ClusterSingletonActivator;
import welmeto.activation.IActivator;
import welmeto.exceptions.ServiceException;
import welmeto.exceptions.UnAdaptableTypeException;
import welmeto.inspection.ServiceDescriptor;
import welmeto.registry.ServiceRegistry;
import welmeto.security.ISecuredResource;
import welmeto.util.ClassInspector;
import welmeto.util.ClassLoaders;
import welmeto.util.Invocation;
import welmeto.util.MethodLookup;
import welmeto.util.ThreadContext;
import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * This is the handler for the internal java object invocations
 */

public class JavaObjectHandler implements IInvocationHandler, IInspectionHandler, ILoggingConstants, ISecuredResource, IHandlerConstants
{
     /**
      * Builds the target and method for one call. An object already in the session is reused
      * before any activation is tried, and formalArgs is left null here, so invoke takes the plain
      * Invocation path.
      */
     protected ObjectMethodPair getObjectAndMethod(String className, String function , Object[] arguments) throws Exception
     {
   		ObjectMethodPair objectMethodPair = new ObjectMethodPair();
  		Object serviceObject = null;
		
   		HttpSession httpSession = ThreadContext.httpSession.get();

		if( httpSession != null )
			serviceObject = httpSession.getAttribute( className );

		// With a session object, its runtime class is searched for the method, so a subclass
		// stored in the session exposes its own methods; without one, className must be a loadable
		// class name.
		Class clazz = serviceObject != null ? serviceObject.getClass() :
                                                ClassLoaders.loadClass( className );
        Method method = MethodLookup.findMethod( clazz, function, arguments );
        // Static methods need no instance, so serviceObject stays null and Invocation gets a null
        // target; only an instance method with no session object triggers activation.
        if( !Modifier.isStatic( method.getModifiers() ) && serviceObject == null )
            serviceObject = resolveObject( clazz );

        objectMethodPair.serviceObject = serviceObject;
        objectMethodPair.method = method;

        return objectMethodPair;
     }
  
    /**
     * This method invokes the function on the given Java object and method
     *
     * @param   className the class name of the java object
     * @param   function the name of the java method
     * @param   arguments the values for the method
     */
    public Value invoke( String className, String function , Object[] arguments )
    {
        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Processing method invocation in " + getName() );

		// These are declared outside the try so the finally block can publish the object and
		// release the lock whatever the outcome of the call.
		boolean isClusterSingleton = false;
		ObjectMethodPair objectMethodPair = null;
        Lock lock = null;

        try
		{
			objectMethodPair = getObjectAndMethod( className, function, arguments );
            
            if( objectMethodPair.serviceObject != null )
            {
                // The check reads the annotation from the runtime class of the resolved object and
                // maps its mode to an activator; only a ClusterSingletonActivator turns on
                // locking, and static calls with a null object never lock.
                ActivationMonitor activationMonitor = objectMethodPair.serviceObject.getClass().getAnnotation( ActivationMonitor.class );
                isClusterSingleton = activationMonitor != null && Activators.get( activationMonitor.activationMode() ) instanceof ClusterSingletonActivator;

                if( isClusterSingleton )
                {                
                    // The lock is named by the class name, so calls on the same class are
                    // serialized across the whole cluster, not just on this node.
                    lock = Hazelcast.getLock( className );
                    lock.lock();
                }
            }

            Object returnValue;
            
            // formalArgs is only set by overriding lookups, such as the Spring handler for AOP
            // proxies, and passes generic parameter types on to Invocation.
            if( objectMethodPair.formalArgs != null )
                returnValue = Invocation.invoke( objectMethodPair.serviceObject, objectMethodPair.formalArgs, objectMethodPair.method, arguments );
            else
                returnValue = Invocation.invoke( objectMethodPair.serviceObject, objectMethodPair.method, arguments );

            return new Value( returnValue );
        }
        catch( NoSuchMethodException e )
        {
			// Lookup, access, target and conversion failures are returned, not thrown: the Value
			// wraps a ServiceException carrying a message and the cause.
			String error = "unable to find method in class. method name " + function;

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, "Exception during processing method invocation in " + getName() + ": " + error );

			return new Value( new ServiceException( error, e ) );
        }
        catch( IllegalAccessException e )
        {
			String error = "unable to invoke method due to insufficient access permissions";

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, "Exception during processing method invocation in " + getName() + ": " + error );

            return new Value( new ServiceException( error, e ) );
        }
        catch( InvocationTargetException e )
        {
            // The exception raised by the invoked method itself is unwrapped, so the
            // ServiceException's cause is the service's own error and not the reflection wrapper.
            Throwable t = e.getTargetException();
            String error = "exception during method invocation";

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, "Exception during processing method invocation in " + getName() + ": " + error );

            return new Value( new ServiceException( error, t ) );
        }
		catch( UnAdaptableTypeException e )
        {
			String error = "unable to adapt parameter to a method argument type. " + e.getMessage();

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, "Exception during processing method invocation in " + getName() + ": " + error );

			return new Value( new ServiceException( error, e ) );
        }
        catch( Throwable th )
        {
			// Any other failure, including class loading or activation errors from
			// getObjectAndMethod, is only logged, and the caller gets null instead of a Value.
			String errorMsg = th.toString();

			if( errorMsg == null || errorMsg.length() == 0)
				errorMsg = "";

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, "Exception during processing method invocation in " +
                                                       getName() + ": " + errorMsg +
                                                       ". Unable to locate service object with class name " + className, th );

			return null;
        }
        finally
        {
            // This runs even when the call failed. The object is stored in the
            // welmetoClusterSingletons map under the class name before the lock is released, so
            // the next holder of the lock sees the state this call left.
            if( isClusterSingleton )
            {
                Hazelcast.getMap( "welmetoClusterSingletons" ).put( className, objectMethodPair.serviceObject );

                if( lock != null )
                    lock.unlock();
            }            
        }
    }

    /**
     * This method inspects a Java class
     *
     * @param targetObject the class to inspect
     *
     * @return ServiceDescriptor describing methods and types of the service
     */
    public ServiceDescriptor inspect( String targetObject )
    {
        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Processing service inspection in " + getName() );

        // loadClass returns null for an unknown class, and that null is passed straight back
        // instead of a descriptor.
        Class clazz = loadClass( targetObject );

        if( clazz == null )
        {
            if( Log.isLogging( INFO ) )
            Log.log( INFO, "Unable to find a class corresponding to " + targetObject );

            return null;
        }

        ServiceDescriptor serviceDescriptor = ClassInspector.inspectClass( clazz );

        if( Log.isLogging( INFO ) )
            Log.log( INFO, "Java object handler has successfully inspected target service" );

        return serviceDescriptor;
    }

    /**
     * Appears in every log message of invoke and inspect; subclasses override it so their log
     * lines name them.
     */
    public String getName()
    {
        return "Java Object Handler";
    }

    /**
     * Turns ClassNotFoundException into a logged null for inspect. getObjectAndMethod loads
     * classes directly, so there the exception reaches the general catch in invoke.
     */
    private static Class loadClass( String className )
    {
        try
        {
            return ClassLoaders.loadClass( className );
        }
        catch( ClassNotFoundException e )
        {
            if( Log.isLogging( ERROR ) )
                Log.log( ERROR, "Unable to find class " + className );

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, e );

            return null;
        }
    }

    /**
     * Chooses an activator and lets it produce the instance for clazz. The order is a non-empty
     * 'activate' request parameter, then an ActivationMonitor annotation on the class, then the
     * 'activation' entry in the class's ServiceRegistry context, then the default activator.
     */
    private Object resolveObject( Class clazz ) throws Exception
    {
        String activationMode = null;
        
        HttpServletRequest request = ThreadContext.httpRequest.get();

        if( request != null )
            activationMode = request.getParameter( "activate" );

        IActivator activator = null;

        // An empty parameter counts as absent, so a request with activate= falls through to the
        // class's own settings.
        if( activationMode != null && !activationMode.equals( "" ) )
        {
            activator = Activators.get( activationMode );

            if( Log.isLogging( ILoggingConstants.DEBUG ) )
            {
                Log.log( ILoggingConstants.DEBUG, "Activation mode is set to " + activationMode );
                Log.log( ILoggingConstants.DEBUG, "Retrieving activator for the '" + activationMode + "' activation mode" );
                Log.log( ILoggingConstants.DEBUG, "Found activator " + activator );
            }
        }
        else
        {
            Class activationMonitorClass = null;
            Object activatorAttrib = null;

            try
            {
                // clazz.getClass() is Class itself, so this fetches Class.getAnnotation and calls
                // it on clazz with the annotation type loaded through ClassLoaders; any exception
                // is printed and treated as no annotation.
                activationMonitorClass = ClassLoaders.loadClass( "welmeto.activation.ActivationMonitor" );

                Method getAnnotationMethod = clazz.getClass().getMethod( "getAnnotation", Class.class );
                activatorAttrib = getAnnotationMethod.invoke( clazz, activationMonitorClass );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            if( activatorAttrib == null )
            {
                // If the registry context gives no mode, or Activators.get returns null for it,
                // the default activator is used.
                Hashtable serviceContext = ServiceRegistry.getContext( clazz.getName() );

                if( serviceContext != null )
                {
                    activationMode = (String)serviceContext.get( "activation" );

                    if( activationMode != null )
                        activator = Activators.get( activationMode );
                }

                if( activator == null )
                {
                    if( Log.isLogging( ILoggingConstants.DEBUG ) )
                        Log.log( ILoggingConstants.DEBUG, "Using default activator" );

                    activator = Activators.getDefaultActivator();
                }
            }
            else
            {
                // Reads the annotation's activationMode value reflectively from the annotation
                // instance and maps it to its activator.
                Method monitorClassMethod = activationMonitorClass.getMethod( "activationMode" );
                activationMode = (String)monitorClassMethod.invoke( activatorAttrib, new Class[]{} );
                activator = Activators.get( activationMode );
            }
        }

        return activator.activate( clazz );
    }

    /**
     * Returns the same text as getName as this handler's identifier as a secured resource.
     */
    public String getResourceID() {
        return "Java Object Handler";
    }
}
